package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Part of the stand-ins (see README): the track catalog (catalog.tsv) that the Deezer and
 * Spotify search stand-ins search in place of those services' servers.
 */
public final class Catalog {

    public static final int DEEZER_ID = 0;
    public static final int SPOTIFY_ID = 1;
    public static final int TITLE = 2;
    public static final int ARTIST = 3;
    public static final int ALBUM = 4;

    private Catalog() {
    }

    /**
     * Returns the rows whose title, artist or album hold each word of the query, ignoring case.
     */
    public static List<String[]> search(String query) {
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<String[]> found = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                Catalog.class.getResourceAsStream("/catalog.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] row = line.split("\t");
                String text = (row[TITLE] + " " + row[ARTIST] + " " + row[ALBUM]).toLowerCase(Locale.ROOT);
                boolean matches = true;
                for (String word : words) {
                    matches &= text.contains(word);
                }
                if (matches) {
                    found.add(row);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }
}
