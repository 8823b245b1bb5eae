package com.syvador.velograph_ii;

public class PNGChunkCRC {
    int[] crc_table = new int [256];

    PNGChunkCRC(){
        make_crc_table();
    };

    /**
     * Reflected CRC-32 table for polynomial 0xedb88320, the one PNG uses.
     */
    void make_crc_table() {
        int crc, i, j;
        for (i = 0; i < 256; i++) {
            crc = i;
            for (j = 0; j < 8; j++) {
                if ((crc & 1) != 0) {
                    crc = 0xedb88320 ^ (crc >>> 1);
                }
                else {
                    crc = crc >>> 1;
                }
            }
            crc_table[i] = crc;
        }
    }

    /**
     * start_position points at the chunk's 4-byte length field. The CRC covers the type and data,
     * so chunk_data needs start_position + 8 + length bytes. Example: start 8, length 13 covers
     * bytes 12..28.
     */
    int  GetChunkCRC( byte[] chunk_data, int start_position, int length){

        int crc, n;

        // Starts from all ones and returns the inverted register, as PNG requires.
        crc = 0xffffffff;

        // Из-за того, что CRC включает в себя тип чанка, а длина его в заголовке чанка,
        // CRC считается от start_position + 4,
        // и заканчивается на start_position + 8 + length

        for (n = start_position + 4; n < (start_position + 8 + length); n++) {

            crc = crc_table[(crc ^ chunk_data[n]) & 0xff] ^ (crc >>> 8);
        }
        return ~crc;

    }

}
