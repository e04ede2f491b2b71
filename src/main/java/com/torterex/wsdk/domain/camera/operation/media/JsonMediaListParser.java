/*
 * Walks a JSON media list response: the top-level "id" string becomes the SD card id, and each
 * object in the "media" array supplies a directory "d" and a file array "fs". parseEntries drives
 * the outer walk and hands each "fs" array to parseMediaFiles, which resets and fills the shared
 * builder once per file object and collects what it builds. The directory passed down is whatever
 * "d" held when "fs" was reached, so a "d" placed after "fs" leaves those files with a null
 * directory. An IOException is printed and the items gathered so far are still returned.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Parses a json media list response into media objects
 */
class JsonMediaListParser<TCameraMedia> extends MediaListParserBase<TCameraMedia> {

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected MediaResponse<TCameraMedia> parseEntries(InputStream responseStream, ICameraMediaFactory<TCameraMedia> factory) {

        JsonReader reader = null;
        ArrayList<TCameraMedia> medias = new ArrayList<TCameraMedia>();
        String dirName;
        // Stays empty when the response has no "id" field.
        String sdcardGuid = "";
        try {
            reader = new JsonReader(new InputStreamReader(responseStream));
            reader.beginObject();
            while (reader.hasNext()) {
                String fieldName = reader.nextName();
                if ("media".equals(fieldName)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        // Cleared for each media entry so one entry's directory never carries into
                        // the next.
                        dirName = null;
                        while (reader.hasNext()) {
                            fieldName = reader.nextName();
                            if ("d".equals(fieldName)) {
                                dirName = reader.nextString();
                            } else if ("fs".equals(fieldName)) {
                                medias.addAll(parseMediaFiles(reader, dirName));
                            } else {
                                // skipValue consumes a value of any type, including nested objects
                                // and arrays.
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    }
                    reader.endArray();
                } else if ("id".equals(fieldName)) {
                    sdcardGuid = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        } catch (IOException e) {
            // The response is still built below from the guid and the media collected before the
            // failure.
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        return new MediaResponse<TCameraMedia>(sdcardGuid, medias);
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private ArrayList<TCameraMedia> parseMediaFiles(JsonReader reader, String directoryName) {
        String fieldName;
        ArrayList<TCameraMedia> medias = new ArrayList<TCameraMedia>();
        try {
            String fileName;
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                // Reset per file object so fields from the previous file do not carry over; the
                // directory is set before the file's own fields are read.
                builder.reset();
                builder.setDirectory(directoryName);
                while (reader.hasNext()) {
                    fieldName = reader.nextName();
                    if ("n".equals(fieldName)) {
                        fileName = reader.nextString();
                        // The media type is derived from the file name as soon as the name is
                        // read.
                        builder.setFileName(fileName).setMediaType(detectMediaType(fileName));
                    } else if ("t".equals(fieldName)) {
                        int tagCode = lookupTagCode(reader.nextString());
                        // A code of 0 means the string had no known tag, so the builder's tag is
                        // left as reset.
                        if (tagCode != 0) {
                            builder.setTag(tagCode);
                        }
                    } else if ("g".equals(fieldName)) {
                        builder.setGroupId(reader.nextInt());
                    } else if ("b".equals(fieldName)) {
                        builder.setGroupFirst(reader.nextInt());
                    } else if ("l".equals(fieldName)) {
                        builder.setGroupLast(reader.nextInt());
                    } else if ("m".equals(fieldName)) {
                        // Each integer in the "m" array is added to the builder as a missing group
                        // member.
                        reader.beginArray();
                        while (reader.hasNext()) {
                            builder.addGroupMissing(reader.nextInt());
                        }
                        reader.endArray();
                    } else if ("s".equals(fieldName)) {
                        builder.setFileSize(reader.nextLong());
                    } else if ("mod".equals(fieldName)) {
                        // A failed nextLong leaves the value unconsumed, which is why nextString
                        // can then move past it.
                        try {
                            builder.setModified(reader.nextLong());
                        } catch (NumberFormatException e) {
                            // the 'mod' value is not a number; skip it
                            reader.nextString();
                        }
                    } else if ("ls".equals(fieldName)) {
                        // A size of 0 marks the file as having no low-res copy; 2048, for example,
                        // sets hasLowRes true and the size to 2048.
                        int lowFileSize = reader.nextInt();
                        builder.setHasLowRes(lowFileSize > 0);
                        builder.setLowResFileSize(lowFileSize);
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                // Whatever collection build returns is appended as a whole after the object
                // closes.
                medias.addAll(builder.build());
            }
            reader.endArray();
        } catch (IOException e) {
            // Files finished before the error are still returned to parseEntries.
            e.printStackTrace();
        }
        return medias;
    }
}
