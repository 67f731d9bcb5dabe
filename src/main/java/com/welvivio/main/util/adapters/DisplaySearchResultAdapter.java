/*
 * Shows song search results as rows of the title and "artist - album", coloured by whether the
 * song is already in the shared playlist. A tap either adds the song to the Firebase playlist,
 * adds a local vote, or reports that the user already voted. Playlist membership and vote state
 * come from the PhonoApplication obtained at construction. Each tap ends with
 * notifyDataSetChanged, so every row redraws with its new colour.
 */
package com.welvivio.main.util.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.welvivio.main.R;
import com.welvivio.main.application.PhonoApplication;
import com.welvivio.main.application.PhonoApplicationFactory;
import com.welvivio.main.util.datastorage.PhonoSong;

import java.util.List;

public class DisplaySearchResultAdapter extends ArrayAdapter<PhonoSong>{
    private final Activity context;
    private final List<PhonoSong> objects;
    private PhonoApplication phonoApplication;
    private static final String TAG = "DSRA";

    static class ViewHolder{
        public TextView title;
        public TextView artist;
    }

    public DisplaySearchResultAdapter(Activity context, List<PhonoSong> objects) {
        super(context, R.layout.addsongfromdeezerfragment_listitem, objects);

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
     * Search result row using the ViewHolder pattern
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ViewHolder pattern for search results
        View rowView = convertView;
        // Only a newly inflated row gets its two TextViews looked up, and recycled rows already
        // carry the holder in their tag.
        if(rowView == null){
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.addsongfromdeezerfragment_listitem, null);

            // configure view holder
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = rowView.findViewById(R.id.addsongfromdeezerfragment_listitem_title);
            viewHolder.artist = rowView.findViewById(R.id.addsongfromdeezerfragment_listitem_artist);
            rowView.setTag(viewHolder);
        }

        // fill data to views
        try {
            // If position is outside the list, the IndexOutOfBoundsException is caught below and
            // logged. The row is then returned without new data or a new listener, so a recycled
            // row keeps whatever it showed before.
            final PhonoSong song = objects.get(position);

            ViewHolder holder = (ViewHolder) rowView.getTag();
            holder.title.setText(song.getTitle());
            holder.artist.setText(song.getArtist() + " - " + song.getAlbum());

            // The darker background marks songs already in the playlist. It is recomputed on each
            // bind, so a recycled row does not keep the colour of an earlier song.
            if (phonoApplication.isSongInPlaylist(song))
                rowView.setBackgroundResource(R.color.phono_purple_very_dark);
            else
                rowView.setBackgroundResource(R.color.phono_purple_dark);


            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast toast;

                    // 1. Add song to database
                    if (!phonoApplication.isSongInPlaylist(song)) {
                        phonoApplication.addToFirebasePlaylist(song);
                        toast = Toast.makeText(context, song.getTitle() + " added to playlist.", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                        toast.show();
                    } else if (phonoApplication.isSongInPlaylist(song) && !phonoApplication.getSongFromId(song.getId()).isAlreadyVoted()) {
                        // This branch runs when the song is in the playlist and the playlist copy
                        // found by getSongFromId with this result's id has no vote yet. The vote
                        // flag is read from that copy, not from the search result object.
                        phonoApplication.addLocalVoteToSong(song);
                        toast = Toast.makeText(context, song.getTitle() + " is already in playlist. Added vote instead.", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    else
                        Toast.makeText(context, "You already voted on " + song.getTitle() + ".", Toast.LENGTH_SHORT).show();

                    // Redraws all rows, so the background of the tapped song reflects the new
                    // playlist state.
                    DisplaySearchResultAdapter.this.notifyDataSetChanged();

                }
            });
        } catch (IndexOutOfBoundsException e){
            Log.e(TAG, e.getLocalizedMessage());
        }
        return rowView;

    }

}
