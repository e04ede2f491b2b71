package com.torterex.wsdk.domain.camera.operation.media;

import java.util.List;

/**
 * Makes the caller's media objects from the entries of a media list.
 */
public interface ICameraMediaFactory<T> {
    /**
     * @param groupFirst   first number of a group of files (burst, time lapse), or -1
     * @param groupLast    last number of the group, or -1
     * @param groupMissing numbers within the group that are not on the card
     */
    T create(String directory, String fileName, MediaListParserBase.MediaType mediaType, int tag,
             int groupId, int groupFirst, int groupLast, List<Integer> groupMissing,
             long fileSize, long modified, boolean hasLowRes, long lowResFileSize);
}
