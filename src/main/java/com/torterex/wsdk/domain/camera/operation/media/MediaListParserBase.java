/*
 * Template for media-list parsers. parse makes a fresh Builder around the factory and then calls
 * the subclass's parseEntries, which reads one format and can use the builder, detectMediaType and
 * lookupTagCode for each file. The builder lives in an instance field, so one parser instance
 * serves one parse at a time.
 */
package com.torterex.wsdk.domain.camera.operation.media;

import com.torterex.common.GPNumberUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Reads a camera's media list; subclasses read one reply format and fill the builder per file.
 */
public abstract class MediaListParserBase<T> {

    public enum MediaType {VIDEO, PHOTO, OTHER}

    protected Builder<T> builder;

    public MediaResponse<T> parse(InputStream in, ICameraMediaFactory<T> factory) {
        // A new builder for each call keeps values from a previous parse out of this one.
        builder = new Builder<>(factory);
        return parseEntries(in, factory);
    }

    protected abstract MediaResponse<T> parseEntries(InputStream in, ICameraMediaFactory<T> factory);

    /**
     * By file extension: MP4 is video, JPG a photo.
     */
    protected MediaType detectMediaType(String fileName) {
        // Locale.US keeps upper-casing independent of the device locale, so gopr0001.mp4 still
        // matches .MP4. A name ending in .THM gives OTHER, and a null name throws
        // NullPointerException.
        String name = fileName.toUpperCase(Locale.US);
        if (name.endsWith(".MP4")) {
            return MediaType.VIDEO;
        } else if (name.endsWith(".JPG")) {
            return MediaType.PHOTO;
        }
        return MediaType.OTHER;
    }

    /**
     * @return the numeric tag, or 0 when there is none
     */
    protected int lookupTagCode(String tag) {
        return GPNumberUtil.parseIntOrDefault(tag, 0);
    }

    /**
     * Collects one file entry of the list.
     */
    protected static class Builder<T> {
        private final ICameraMediaFactory<T> factory;
        private String directory;
        private String fileName;
        private MediaType mediaType;
        private int tag;
        private int groupId;
        private int groupFirst;
        private int groupLast;
        private List<Integer> groupMissing;
        private long fileSize;
        private long modified;
        private boolean hasLowRes;
        private long lowResFileSize;

        Builder(ICameraMediaFactory<T> factory) {
            this.factory = factory;
            // Starting from reset gives a new builder the same defaults that a reused builder has
            // after reset.
            reset();
        }

        public void reset() {
            directory = null;
            fileName = null;
            mediaType = MediaType.OTHER;
            tag = 0;
            // -1 marks a file that belongs to no group. The tag and sizes start at 0 and the type
            // at OTHER.
            groupId = -1;
            groupFirst = -1;
            groupLast = -1;
            // A new list rather than a clear: build hands groupMissing to the factory by
            // reference, so clearing it would empty the list held by the previous entry's object.
            groupMissing = new ArrayList<>();
            fileSize = 0;
            modified = 0;
            hasLowRes = false;
            lowResFileSize = 0;
        }

        /**
         * Only the first three setters return the builder for chaining; the rest return nothing.
         */
        public Builder<T> setDirectory(String directory) {
            this.directory = directory;
            return this;
        }

        public Builder<T> setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder<T> setMediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public void setTag(int tag) {
            this.tag = tag;
        }

        public void setGroupId(int groupId) {
            this.groupId = groupId;
        }

        public void setGroupFirst(int groupFirst) {
            this.groupFirst = groupFirst;
        }

        public void setGroupLast(int groupLast) {
            this.groupLast = groupLast;
        }

        public void addGroupMissing(int number) {
            groupMissing.add(number);
        }

        public void setFileSize(long fileSize) {
            this.fileSize = fileSize;
        }

        public void setModified(long modified) {
            this.modified = modified;
        }

        public void setHasLowRes(boolean hasLowRes) {
            this.hasLowRes = hasLowRes;
        }

        public void setLowResFileSize(long lowResFileSize) {
            this.lowResFileSize = lowResFileSize;
        }

        /**
         * Creates exactly one object per call and does not reset. Without reset, the next entry
         * inherits every field set for this one, and two builds share one groupMissing list.
         */
        public Collection<T> build() {
            return Collections.singletonList(factory.create(directory, fileName, mediaType, tag, groupId,
                    groupFirst, groupLast, groupMissing, fileSize, modified, hasLowRes, lowResFileSize));
        }
    }
}
