/*
 * Extracts picture size, cropping and frame rate from an H.264 sequence parameter set in an Annex
 * B byte stream. analyzeSps and analyzeSpsAt wrap parseSps and turn any exception, such as a read
 * past the array end, into -1. parseSps finds the start code, copies the NAL unit up to the next
 * start code and removes emulation prevention bytes. It then walks the SPS fields in order, with
 * one BitReader cursor shared by readBits and the Exp-Golomb readers, and skips fields it does not
 * need. Results go into caller-supplied arrays, and the return value is 7 on success, 0 when no
 * SPS is read, or another NAL type found at the offset.
 */
package com.torsavel.mobile.utils;

import android.util.Log;

public class SpsParser {
    /**
     * Bit cursor shared by every read on one buffer; bits count from the most significant bit of
     * each byte.
     */
    static class BitReader
    {
        int bitPos = 0;
    }
    /**
     * Maps the unsigned code k to a signed value: 1→1, 2→-1, 3→2, 4→-2, and 0 gives 0.
     */
    private static int readSeExpGolomb(byte[] buff, int size, BitReader b) {
        int val = readUeExpGolomb(buff, size, b);
        return (val % 2 == 0 ? -1 : 1) * (int) Math.ceil(val/2.0f);
    }

    /**
     * Counts leading zeros (bounded by size), skips the terminating 1, reads as many info bits,
     * and adds 2^zeros - 1. Example 00111: two zeros, info bits 11 = 3, result 3 + 3 = 6.
     */
    private static int readUeExpGolomb(byte[] buff, int size, BitReader b)
    {
        int zeroNum = 0;
        while(b.bitPos < size*8 && (buff[b.bitPos/8] & (0x80 >> (b.bitPos%8))) == 0) {
            zeroNum++;
            b.bitPos++;
        }
        b.bitPos++;

        int val = 0;
        for (int i = 0; i < zeroNum; i++) {
            val <<= 1;
            val += (((buff[b.bitPos/8] & (0x80 >> (b.bitPos%8))) != 0) ? 1 : 0);
            b.bitPos++;
        }
        val += (1<<zeroNum) - 1;

        return val;
    }

    /**
     * Reads n bits, most significant first, with no bounds check; reading past the end throws, and
     * analyzeSpsAt turns that into -1. For n = 32 the top bit lands in the sign.
     */
    private static int readBits(int n,byte[] buf, BitReader b)
    {
        int ret = 0;
        for (int i = 0; i <n; i++) {
            ret <<= 1;
            ret += (((buf[b.bitPos/8] & (0x80 >> (b.bitPos%8))) != 0) ? 1 : 0);
            b.bitPos++;
        }
        return ret;
    }

    /** Consumes one scaling_list of the given size; the values are not kept. */
    private static void skipScalingList(byte[] buf, int size, BitReader b, int sizeOfScalingList) {
        // Both start at 8 as in the scaling_list syntax; once nextScale reaches 0, no more deltas
        // are read and the remaining entries use no bits.
        int lastScale = 8;
        int nextScale = 8;
        for (int j = 0; j < sizeOfScalingList; j++) {
            if (nextScale != 0) {
                int delta_scale = readSeExpGolomb(buf, size, b);
                nextScale = (lastScale + delta_scale + 256) % 256;
            }
            lastScale = (nextScale == 0) ? lastScale : nextScale;
        }
    }

    /** 找到起始码，并返回起始码长度. */
    private static int findStartCode(byte[] buf, int offset) {
        // 找到00 00 00 01
        if (offset + 4 < buf.length
                && buf[offset + 0] == 0x00
                && buf[offset + 1] == 0x00
                && buf[offset + 2] == 0x00
                && buf[offset + 3] == 0x01)
        {
            // The strict bounds accept a start code only when at least one byte follows it.
            return 4;
        }

        // 找到00 00 01
        if (offset + 3 < buf.length
                && buf[offset + 0] == 0x00
                && buf[offset + 1] == 0x00
                && buf[offset + 2] == 0x01)
        {
            return 3;
        }

        // 0 means there is no start code at offset.
        return 0;
    }

    /**
     * 解析SPS信息.
     * @param buf 二进制格式的h264码流
     * @param offset 数据起始位置
     * @param resolution 输出的视频宽度和高度
     * @param crop 输出的裁剪偏移(左, 右, 上, 下)
     * @param parse 通用解析结果
     */
    private static int parseSps(byte[] buf, int offset, int[] resolution, int[] crop, int[] parse) {
        // byte[] buf传入的数据例子为:
        // 00 00 00 01 67 4d 00 1e 96 54 0a 09 96 96 77 18
        // 00 00 00 01 68 ee 3c 80

        // 找到起始码，后面紧跟的就是sps数据
        int pos = findStartCode(buf, offset) + offset;
        // Without a start code pos equals offset and 0 is returned; otherwise the low five bits of
        // the NAL header give the type (0x67 gives 7), and any other type is returned as it is.
        int val = (pos == offset) ? 0 : (buf[pos] & 0x1F);
        if (val != 7) {
            return val;
        }

        // 找到end pos
        int end = 0;
        // The end is the byte before the next start code, so the SPS must be followed by another
        // NAL unit; in the example it spans 67 through 18, twelve bytes. If none is found, 0 is
        // returned.
        for (int i = pos; i < buf.length; i++) {
            if (findStartCode(buf, i) > 0) {
                end = i - 1;
                break;
            }
        }
        if (end == 0) {
            return 0;
        }

        int profile = 0;
        BitReader b = new BitReader();

        // 拷贝sps数据，包含nal头
        int size = end - pos + 1;
        // A copy lets emulation prevention bytes be removed in place while buf stays unchanged.
        byte[] sps = new byte[size];
        System.arraycopy(buf, pos, sps, 0, size);
        // Drop emulation prevention bytes (00 00 03) so the bits match the raw SPS payload.
        int zeros = 0;
        int rbspSize = 0;
        // A 03 after two zeros is dropped and the zero count restarts, so 00 00 03 01 becomes 00
        // 00 01. The write index never passes the read index, so each byte is read before it can
        // be overwritten.
        for (int i = 0; i < size; i++) {
            if (zeros >= 2 && sps[i] == 0x03) {
                zeros = 0;
                continue;
            }
            zeros = (sps[i] == 0) ? zeros + 1 : 0;
            sps[rbspSize++] = sps[i];
        }
        size = rbspSize;

        // NAL header again, from the copy: forbidden zero bit, nal_ref_idc and type.
        readBits(1, sps, b);
        int nal_ref_idc = readBits(2, sps, b);
        int nal_unit_type = readBits(5, sps, b);
        if (nal_unit_type != 7) {
            return 0;
        }

        // profile_idc; 0x4d is 77 in the example, which is not in the list below, so
        // chroma_format_idc stays 1.
        profile = readBits(8, sps, b);

        // Four constraint flags, then four more bits: eight bits in all.
        readBits(1, sps, b);
        readBits(1, sps, b);
        readBits(1, sps, b);
        readBits(1, sps, b);
        readBits(4, sps, b);

        // level_idc, 0x1e = 30 in the example.
        readBits(8, sps, b);

        // seq_parameter_set_id, not kept.
        val = readUeExpGolomb(sps, size, b);
        int chroma_format_idc = 1;
        // Only these profiles carry chroma_format_idc and bit-depth fields; for others it is
        // inferred as 1 (4:2:0).
        if (profile == 100 || profile == 110 || profile == 122 || profile == 144 || profile == 244
                || profile == 44 || profile == 83 || profile == 86 || profile == 118 || profile == 128
                || profile == 138 || profile == 139 || profile == 134 || profile == 135) {
            // A value of 3 (4:4:4) adds separate_colour_plane_flag.
            chroma_format_idc = readUeExpGolomb(sps, size, b);
            if (chroma_format_idc == 3) {
                readBits(1, sps, b);
            }

            // Bit depths for luma and chroma, then qpprime_y_zero_transform_bypass_flag.
            readUeExpGolomb(sps, size, b);
            readUeExpGolomb(sps, size, b);
            readBits(1, sps, b);
            int seq_scaling_matrix_present_flag = readBits(1, sps, b);
            int[] seq_scaling_list_present_flag = new int[12];
            if (seq_scaling_matrix_present_flag > 0) {
                // Eight lists, or twelve for 4:4:4; the first six hold 16 values (4x4), the rest
                // 64 (8x8).
                for (int i = 0; i < ((chroma_format_idc != 3) ? 8 : 12); i++) {
                    seq_scaling_list_present_flag[i] = readBits(1, sps, b);
                    if (seq_scaling_list_present_flag[i] > 0) {
                        skipScalingList(sps, size, b, (i < 6) ? 16 : 64);
                    }
                }
            }
        }

        // log2_max_frame_num_minus4; the pic_order_cnt_type read next decides which fields follow.
        readUeExpGolomb(sps, size, b);
        int pic_order_cnt_type = readUeExpGolomb(sps, size, b);
        if (pic_order_cnt_type == 0) {
            readUeExpGolomb(sps, size, b);
        } else if (pic_order_cnt_type == 1) {
            readBits(1, sps, b);
            readSeExpGolomb(sps, size, b);
            readSeExpGolomb(sps, size, b);
            int num_ref_frames_in_pic_order_cnt_cycle = readUeExpGolomb(sps, size, b);
            // 取值范围为0到255
            if (num_ref_frames_in_pic_order_cnt_cycle < 0 || num_ref_frames_in_pic_order_cnt_cycle > 255) {
                return 0;
            }
            // The range check above limits this array to 255 entries.
            int[] offset_for_ref_frame = new int[num_ref_frames_in_pic_order_cnt_cycle];
            for (int i = 0; i < num_ref_frames_in_pic_order_cnt_cycle; i++) {
                offset_for_ref_frame[i] = readSeExpGolomb(sps, size, b);
            }
        }

        // max_num_ref_frames and gaps_in_frame_num_value_allowed_flag, skipped.
        readUeExpGolomb(sps, size, b);
        readBits(1, sps, b);

        int pic_width_in_mbs_minus1 = readUeExpGolomb(sps, size, b);
        int pic_height_in_map_units_minus1 = readUeExpGolomb(sps, size, b);
        // Sizes come in 16-pixel macroblocks: width_minus1 119 gives 1920, height_minus1 67 gives
        // 1088.
        resolution[0] = (pic_width_in_mbs_minus1 + 1) * 16;
        resolution[1] = (pic_height_in_map_units_minus1 + 1) * 16;

        // 通用SPS解析到此结束
        if (null != parse && parse.length > 1) {
            // parse layout: slots 0 and 1 hold the coded size, 2 and 3 the size after cropping, 4
            // the fps; each slot is written only if the array is long enough.
            parse[0] = resolution[0];
            parse[1] = resolution[1];
        }

        int frame_crop_left_offset = 0;
        int frame_crop_right_offset = 0;
        int frame_crop_top_offset = 0;
        int frame_crop_bottom_offset = 0;

        // crop gets zeros first, so it needs at least four slots; they stay zero when no cropping
        // is signalled.
        crop[0] = frame_crop_left_offset;
        crop[1] = frame_crop_right_offset;
        crop[2] = frame_crop_top_offset;
        crop[3] = frame_crop_bottom_offset;

        int frame_mbs_only_flag = readBits(1, sps, b);
        // With frame_mbs_only_flag 0 the map units are field pairs, so the height doubles:
        // height_minus1 33 gives 544, then 1088.
        resolution[1] *= (2 - frame_mbs_only_flag);
        if (null != parse && parse.length > 1) {
            parse[1] = resolution[1];
        }
        if (frame_mbs_only_flag == 0) {
            // mb_adaptive_frame_field_flag, present only when fields are allowed.
            readBits(1, sps, b);
        }

        // direct_8x8_inference_flag.
        readBits(1, sps, b);

        int frame_cropping_flag = readBits(1, sps, b);
        if (frame_cropping_flag > 0) {
            frame_crop_left_offset = readUeExpGolomb(sps, size, b);
            frame_crop_right_offset = readUeExpGolomb(sps, size, b);
            frame_crop_top_offset = readUeExpGolomb(sps, size, b);
            frame_crop_bottom_offset = readUeExpGolomb(sps, size, b);
            if (crop.length > 3) {
                // crop holds each raw offset times two, whatever the chroma format.
                crop[0] = frame_crop_left_offset * 2;
                crop[1] = frame_crop_right_offset * 2;
                crop[2] = frame_crop_top_offset * 2;
                crop[3] = frame_crop_bottom_offset * 2;
            }

            int subWc, subHc;
            // 需要根据表6-1来计算这个数值
            if (0 != chroma_format_idc) {
                if (1 == chroma_format_idc) {
                    subWc = 2;
                    subHc = (2 - frame_mbs_only_flag)*2;
                } else if (2 != chroma_format_idc) {
                    subWc = 1;
                    subHc = (2 - frame_mbs_only_flag);
                } else {
                    subWc = 2;
                    subHc = (2 - frame_mbs_only_flag);
                }
            } else {
                subWc = 1;
                subHc = (2 - frame_mbs_only_flag);
            }

            resolution[0] -= (frame_crop_left_offset + frame_crop_right_offset) * subWc;
            resolution[1] -= (frame_crop_top_offset + frame_crop_bottom_offset) * subHc;
            if (null != parse && parse.length > 3) {
                parse[2] = resolution[0];
                parse[3] = resolution[1];
            }

            // The width rounds down to a multiple of 16 and the height to an even number: 1080
            // stays, but a width of 1916 becomes 1904.
            resolution[0] -= resolution[0]%16;
            resolution[1] -= resolution[1]%2;
        }

        int vui_parameters_present_flag = readBits(1, sps, b);
        if (vui_parameters_present_flag > 0) {
            // VUI fields are read only as far as timing info; later fields are not parsed.
            int aspect_ratio_info_present_flag = readBits(1, sps, b);
            if (aspect_ratio_info_present_flag > 0) {
                int aspect_ratio_idc = readBits(8, sps, b);
                // aspect_ratio_idc 255 is Extended_SAR, followed by 16-bit sar_width and
                // sar_height.
                if (aspect_ratio_idc == 255) {
                    readBits(16, sps, b);
                    readBits(16, sps, b);
                }
            }

            int overscan_info_present_flag = readBits(1, sps, b);
            if (overscan_info_present_flag > 0) {
                readBits(1, sps, b);
            }

            int video_signal_type_present_flag = readBits(1, sps, b);
            if (video_signal_type_present_flag > 0) {
                // video_format and video_full_range_flag, then optional colour primaries, transfer
                // and matrix codes.
                readBits(3, sps, b);
                readBits(1, sps, b);
                int colour_description_present_flag = readBits(1, sps, b);
                if (colour_description_present_flag > 0) {
                    readBits(8, sps, b);
                    readBits(8, sps, b);
                    readBits(8, sps, b);
                }
            }

            int chroma_loc_info_present_flag = readBits(1, sps, b);
            if (chroma_loc_info_present_flag > 0) {
                readUeExpGolomb(sps, size, b);
                readUeExpGolomb(sps, size, b);
            }

            int timing_info_present_flag = readBits(1, sps, b);
            if (timing_info_present_flag > 0) {
                // Values above Integer.MAX_VALUE turn negative in an int.
                int num_units_in_tick = readBits(32, sps, b);
                int time_scale = readBits(32, sps, b);
                int fixed_frame_rate_flag = readBits(1, sps, b);

                // Integer division: time_scale 60 over 1 tick gives 30. A zero
                // num_units_in_tick throws, and the caller then returns -1.
                int fps = time_scale / num_units_in_tick;
                // Halved following the H.264 relation frame rate = time_scale / (2 *
                // num_units_in_tick).
                fps = fps/2;
                if (null != parse && parse.length > 4) {
                    parse[4] = fps;
                }
            }
        }

        // 7 here means resolution, crop and parse were filled as far as the stream allowed.
        return nal_unit_type;
    }

    /**
     * Any exception, such as a truncated SPS read past the array end, becomes -1; the stack trace
     * prints only when the "analyzeSps" tag is loggable at VERBOSE.
     */
    public static int analyzeSpsAt(byte[] buf, int offset, int[] resolution, int[] crop, int[] parse) {
        int ret = 0;
        try
        {
            ret = parseSps(buf, offset, resolution, crop, parse);
        }
        catch (Exception e)
        {
            if (Log.isLoggable("analyzeSps", Log.VERBOSE)) {
                e.printStackTrace();
            }
            ret = -1;
        }
        return ret;
    }

    public static int analyzeSps(byte[] buf, int[] resolution, int[] crop, int[] parse)
    {
        // Parsing starts at the first byte of buf.
        return analyzeSpsAt(buf, 0, resolution, crop, parse);
    }
}
