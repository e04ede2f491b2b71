/*
 * Call parse with each access unit, then read getWidth and getHeight. parse finds the first start
 * code whose NAL type is 7 and strips its emulation prevention bytes with unescape. It feeds the
 * resulting bytes through a CAVLCReader into parseSps, which reads the SPS fields in bitstream
 * order and keeps only those that shape the picture size. Only the first SPS in a unit is decoded,
 * because parse returns right after it. Both sizes are 0 until an SPS has been seen.
 */
package com.torterex.wsdk.domain.streaming.player.h264;

import com.torterex.wsdk.domain.streaming.player.h264.read.CAVLCReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Finds the sequence parameter set (NAL type 7) in an Annex-B access unit and decodes the picture
 * size from it, cropping applied. Width and height keep their last values when the unit holds no
 * SPS.
 */
public class H264TrackParser {

    /**
     * Luma samples after cropping; only parseSps writes them.
     */
    private int width;
    private int height;

    public H264TrackParser() {
    }

    /**
     * Scans pesData from its position to its limit; the buffer's position is not moved.
     */
    public void parse(ByteBuffer pesData) throws IOException {
        // The scan uses absolute get(index) calls, which is what leaves the caller's position
        // untouched; the duplicate only fixes the limit read at entry.
        final ByteBuffer data = pesData.duplicate();
        final int end = data.limit();
        // i + 3 < end keeps the three start-code bytes and the NAL header byte inside the limit.
        for (int i = data.position(); i + 3 < end; i++) {
            // start code 00 00 01, then the NAL header
            if (data.get(i) == 0 && data.get(i + 1) == 0 && data.get(i + 2) == 1) {
                // The low five header bits are nal_unit_type, and 7 selects the SPS. Its payload
                // begins after the header, at i + 4.
                if ((data.get(i + 3) & 0x1F) == 7) {
                    parseSps(new CAVLCReader(new ByteArrayInputStream(unescape(data, i + 4, end))));
                    return;
                }
                // i += 2 plus the loop's i++ lands on the header byte, so the start code that was
                // just checked is not matched again.
                i += 2;
            }
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The payload up to the next start code, without the emulation prevention bytes (the 03 of
     * 00 00 03).
     */
    private static byte[] unescape(ByteBuffer data, int from, int end) {
        final ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
        // zeros counts consecutive 00 bytes just written. Two of them followed by 01 mark the next
        // start code; followed by 03 they mark an escape. Example: 00 00 03 01 yields 00 00 01,
        // because the 03 is dropped and the count reset, so the 01 is kept as data.
        int zeros = 0;
        for (int i = from; i < end; i++) {
            final int b = data.get(i) & 0xFF;
            if (zeros >= 2 && b == 1) {
                break;
            }
            if (zeros >= 2 && b == 3) {
                zeros = 0;
                continue;
            }
            rbsp.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
        return rbsp.toByteArray();
    }

    private void parseSps(CAVLCReader reader) throws IOException {
        // Every field is read in order even when unused, since each read moves the bit position
        // that the later size fields depend on.
        final int profileIdc = (int) reader.readBitsLogged(8, "profile_idc");
        reader.readBitsLogged(8, "constraint_set_flags");
        reader.readBitsLogged(8, "level_idc");
        reader.readUnsignedExpGolomb("seq_parameter_set_id");

        // Without the high-profile fields, chroma is 4:2:0 (chroma_format_idc 1) with no separate
        // planes.
        int chromaFormatIdc = 1;
        boolean separateColourPlane = false;
        // Only these profile_idc values carry the chroma, bit depth and scaling fields; for any
        // other profile they are absent from the bitstream.
        if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244 || profileIdc == 44
                || profileIdc == 83 || profileIdc == 86 || profileIdc == 118 || profileIdc == 128
                || profileIdc == 138 || profileIdc == 139 || profileIdc == 134 || profileIdc == 135) {
            chromaFormatIdc = reader.readUnsignedExpGolomb("chroma_format_idc");
            if (chromaFormatIdc == 3) {
                separateColourPlane = reader.readFlag("separate_colour_plane_flag");
            }
            reader.readUnsignedExpGolomb("bit_depth_luma_minus8");
            reader.readUnsignedExpGolomb("bit_depth_chroma_minus8");
            reader.readFlag("qpprime_y_zero_transform_bypass_flag");
            if (reader.readFlag("seq_scaling_matrix_present_flag")) {
                // Eight lists for 4:2:0 and 4:2:2, twelve for 4:4:4. The first six are 4x4 lists
                // of 16 entries, the rest 8x8 lists of 64.
                for (int i = 0; i < (chromaFormatIdc != 3 ? 8 : 12); i++) {
                    if (reader.readFlag("seq_scaling_list_present_flag")) {
                        skipScalingList(reader, i < 6 ? 16 : 64);
                    }
                }
            }
        }
        reader.readUnsignedExpGolomb("log2_max_frame_num_minus4");
        final int picOrderCntType = reader.readUnsignedExpGolomb("pic_order_cnt_type");
        // Type 0 has one extra field, type 1 has a variable-length cycle, and type 2 has nothing.
        if (picOrderCntType == 0) {
            reader.readUnsignedExpGolomb("log2_max_pic_order_cnt_lsb_minus4");
        } else if (picOrderCntType == 1) {
            reader.readFlag("delta_pic_order_always_zero_flag");
            reader.readSignedExpGolomb("offset_for_non_ref_pic");
            reader.readSignedExpGolomb("offset_for_top_to_bottom_field");
            final int cycle = reader.readUnsignedExpGolomb("num_ref_frames_in_pic_order_cnt_cycle");
            for (int i = 0; i < cycle; i++) {
                reader.readSignedExpGolomb("offset_for_ref_frame");
            }
        }
        reader.readUnsignedExpGolomb("max_num_ref_frames");
        reader.readFlag("gaps_in_frame_num_value_allowed_flag");
        // Example: pic_width_in_mbs_minus1 of 119 gives 120 macroblocks, which is 1920 samples.
        final int widthInMbs = reader.readUnsignedExpGolomb("pic_width_in_mbs_minus1") + 1;
        final int heightInMapUnits = reader.readUnsignedExpGolomb("pic_height_in_map_units_minus1") + 1;
        final boolean frameMbsOnly = reader.readFlag("frame_mbs_only_flag");
        if (!frameMbsOnly) {
            reader.readFlag("mb_adaptive_frame_field_flag");
        }
        reader.readFlag("direct_8x8_inference_flag");

        int cropX = 0;
        int cropY = 0;
        if (reader.readFlag("frame_cropping_flag")) {
            // Left and right, and top and bottom, are summed, because only the total removed from
            // each dimension matters.
            cropX = reader.readUnsignedExpGolomb("frame_crop_left_offset")
                    + reader.readUnsignedExpGolomb("frame_crop_right_offset");
            cropY = reader.readUnsignedExpGolomb("frame_crop_top_offset")
                    + reader.readUnsignedExpGolomb("frame_crop_bottom_offset");
        }
        // Crop offsets count chroma samples: 2 luma columns for 4:2:0 and 4:2:2, 2 rows for 4:2:0,
        // and twice the rows again for field coding.
        final boolean monochrome = chromaFormatIdc == 0 || separateColourPlane;
        final int cropUnitX = monochrome || chromaFormatIdc == 3 ? 1 : 2;
        final int cropUnitY = (monochrome || chromaFormatIdc != 1 ? 1 : 2) * (frameMbsOnly ? 1 : 2);

        width = widthInMbs * 16 - cropUnitX * cropX;
        // With frame_mbs_only_flag 0 each map unit is a field pair, so the height doubles.
        // Example, 4:2:0 progressive: 68 units and a bottom offset of 4 give 68 * 16 - 2 * 4 =
        // 1080.
        height = (frameMbsOnly ? 1 : 2) * heightInMapUnits * 16 - cropUnitY * cropY;
    }

    /**
     * Reads a scaling list only to move past it. Once a delta brings nextScale to 0, the remaining
     * entries carry no bits, so no more are read; for example, lastScale 8 and delta -8 give 0.
     * The + 256 % 256 keeps the value in 0..255.
     */
    private static void skipScalingList(CAVLCReader reader, int size) throws IOException {
        int lastScale = 8;
        int nextScale = 8;
        for (int j = 0; j < size; j++) {
            if (nextScale != 0) {
                nextScale = (lastScale + reader.readSignedExpGolomb("delta_scale") + 256) % 256;
            }
            lastScale = nextScale == 0 ? lastScale : nextScale;
        }
    }
}
