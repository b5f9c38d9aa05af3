/*
 * Streams photo records out of JSON with Gson's JsonReader. The input is expected to be a
 * top-level object whose "list" member is an array of photo objects. readPhotosFromStream wraps
 * the stream as UTF-8 and hands it to readPhotoList, which walks the outer object and calls
 * readPhoto once for each array element to fill an InstaPhoto from string fields.
 */
package pelrafen.tool.instasave.download;

import com.google.gson.stream.JsonReader;

import pelrafen.tool.instasave.model.InstaPhoto;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class InstaPhotoParser {

    /**
     * A key holding null, a boolean or a nested value makes nextString throw
     * IllegalStateException, while numbers are read as their text. Unknown keys are skipped whole.
     * Missing keys leave the InstaPhoto defaults in place, and a repeated key keeps its last
     * value.
     */
    public static InstaPhoto readPhoto(JsonReader reader) throws IOException {
        InstaPhoto photo = new InstaPhoto();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("url")) {
                photo.setUrl(reader.nextString());
            } else if (name.equals("caption")) {
                photo.setCaption(reader.nextString());
            } else if (name.equals("authorName")) {
                photo.setAuthorName(reader.nextString());
            } else if (name.equals("photoId")) {
                photo.setPhotoId(reader.nextString());
            } else if (name.equals("type")) {
                photo.setType(reader.nextString());
            } else if (name.equals("videoUrl")) {
                photo.setVideoUrl(reader.nextString());
            } else if (name.equals("profilePhoto")) {
                photo.setProfilePhoto(reader.nextString());
            } else if (name.equals("albumId")) {
                photo.setAlbumId(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return photo;
    }

    public static List<InstaPhoto> readPhotosFromStream(InputStream in) throws IOException {
        // Closing the JsonReader also closes the wrapped reader and the stream, and the finally
        // block does this even after a parse error.
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            return readPhotoList(reader);
        } finally {
            reader.close();
        }
    }

    /**
     * An outer object with no "list" key yields an empty list; if "list" appears twice, both
     * arrays are appended in order.
     */
    public static List<InstaPhoto> readPhotoList(JsonReader reader) throws IOException {
        List<InstaPhoto> photos = new ArrayList<InstaPhoto>();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("list")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    photos.add(readPhoto(reader));
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return photos;
    }
}
