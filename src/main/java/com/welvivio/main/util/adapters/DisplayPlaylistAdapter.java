/*
 * Binds a list of PhonoSong objects to playlist rows that show the title, the artist, a vote-state
 * image and a vote count. A tap on a row toggles the user's local vote through the shared
 * PhonoApplication, which is fetched from PhonoApplicationFactory once at construction. The list
 * passed to the constructor backs the row count, the item lookup and the row contents. getView
 * reuses recycled rows through a ViewHolder kept in the row tag, so the findViewById lookups run
 * only when a row is first inflated.
 */
package com.welvivio.main.util.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvivio.main.R;
import com.welvivio.main.application.PhonoApplication;
import com.welvivio.main.application.PhonoApplicationFactory;
import com.welvivio.main.util.datastorage.PhonoSong;

import java.util.List;

public class DisplayPlaylistAdapter extends ArrayAdapter<PhonoSong>  {
    private final Activity context;
    private final List<PhonoSong> objects;
    private PhonoApplication phonoApplication;


    static class ViewHolder{
        public TextView title;
        public TextView artist;
        public ImageView imageButton;
        public TextView numOfVotes;
    }

    public DisplayPlaylistAdapter(Activity context, List<PhonoSong> objects) {
        super(context, R.layout.infofragment_listitem, objects);
        this.context = context;
        this.objects = objects;

        phonoApplication = PhonoApplicationFactory.getInstance(getContext());
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public PhonoSong getItem(int position) {
        return objects.get(position);
    }

    /**
     * Playlist row using the ViewHolder pattern
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ViewHolder pattern for playlist songs
        View rowView = convertView;
        // A null convertView means there is no recycled row, so a new row is inflated and its four
        // child views are looked up once and stored in its tag.
        if(rowView == null){
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.infofragment_listitem, null);

            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = rowView.findViewById(R.id.infofragment_listitem_songtitle);
            viewHolder.artist = rowView.findViewById(R.id.infofragment_listitem_songartist);
            viewHolder.imageButton = rowView.findViewById(R.id.infofragment_listitem_imagebutton_alreadyvoted);
            viewHolder.numOfVotes = rowView.findViewById(R.id.infofragment_listitem_songAmountOfVotes);
            rowView.setTag(viewHolder);
        }

        // fill data to views

        final PhonoSong s = objects.get(position);

        ViewHolder holder = (ViewHolder) rowView.getTag();
        holder.title.setText(s.getTitle());
        holder.artist.setText(s.getArtist());
        holder.imageButton.setSelected(s.isAlreadyVoted());

        String rankingString = String.valueOf(s.getRanking());
        // The ranking is a double, so String.valueOf gives text like "3.0". Cutting the last two
        // characters shows it as "3", and the default -1 shows as "-1".
        holder.numOfVotes.setText(rankingString.substring(0, rankingString.length() - 2 ));

        // A new listener is set on every bind because a recycled row would otherwise keep the
        // listener of the song it showed before. Each tap adds a vote if none was cast yet and
        // removes it otherwise.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!s.isAlreadyVoted())
                    phonoApplication.addLocalVoteToSong(s);
                else
                    phonoApplication.removeLocalVoteFromSong(s);
            }
        });
        return rowView;
    }
}
