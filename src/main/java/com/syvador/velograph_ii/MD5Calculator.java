/*
 * Computes an MD5 digest of a byte range and writes its 16 bytes into a caller's array at an
 * offset. calcMD5 copies the range into a padded buffer, appends the 0x80 marker and the bit
 * length, then processes the buffer in 64-byte blocks, each read as sixteen little-endian words
 * and mixed in 64 steps with MD5_R and MD5_K, starting from start_values. The tables are never
 * written, so calls share no changing state.
 */
package com.syvador.velograph_ii;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MD5Calculator {
	
	/**
	 * One left-rotation amount per step, indexed by the step number 0 to 63.
	 */
	final int[] MD5_R = new int[]{
		    7, 12, 17, 22,  7, 12, 17, 22,  7, 12, 17, 22,  7, 12, 17, 22,
		    5,  9, 14, 20,  5,  9, 14, 20,  5,  9, 14, 20,  5,  9, 14, 20,
		    4, 11, 16, 23,  4, 11, 16, 23,  4, 11, 16, 23,  4, 11, 16, 23,
		    6, 10, 15, 21,  6, 10, 15, 21,  6, 10, 15, 21,  6, 10, 15, 21
		};
		/**
		 * One constant added per step, indexed like MD5_R.
		 */
		final int[] MD5_K = new int[]{
			    0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
			    0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
			    0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
			    0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
			    0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
			    0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
			    0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
			    0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
	};
	
	/**
	 * Initial values of A, B, C, D, into which each block's result is added.
	 */
	final int[] start_values = new int[] {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
	
	
	/**
	 * Needs srcofs + src_len no larger than source.length, checked here, and resofs + 16 bytes of
	 * room in result, or the ByteBuffer writes throw.
	 */
	void calcMD5(byte[] source, int srcofs, int src_len, byte[] result, int resofs){
		if (src_len + srcofs > source.length)
			throw new ArrayIndexOutOfBoundsException("invalind source length for MD5: soruce.length="+source.length+" offset="+srcofs+" src_len="+src_len);
		// Rounds src_len + 1 up until it equals 56 mod 64, leaving 8 bytes for the length. For 55
		// bytes l stays 56 and data_len is 64, one block; for 56 bytes l goes 57 to 120 and
		// data_len is 128, two blocks; for 0 bytes l becomes 56, one block.
		int l = src_len+1;//add 1 byte "1000 0000b" as start of next part
		int ll = l%64;
		if (ll<56){
			l += 56-ll;
		}else if (ll>56){
			l += 120-ll;
		}
		int data_len = l + 8; // last 8 bytes are length (64 bits) of content
		
		// A new Java array is zero-filled, so every padding byte after 0x80 is already zero.
		byte[] local_block = new byte[data_len];
		//copy data for calculation
		System.arraycopy(source, srcofs, local_block, 0, src_len);
		//add the 1000 0000b
		local_block[src_len] = (byte) 0x80;
		//value of length in bits
		long lval = src_len*8L;
		//store value as LITTLE ENDIAN
		int shft = 0;
		for (int i=0; i<8; i++){
			local_block[l+i] = (byte) (0xFF & (lval >>> shft));
			shft += 8;
		}
		
		int A = start_values[0];
		int B = start_values[1];
		int C = start_values[2];
		int D = start_values[3];
		
        int[] W = new int[16];
        ByteBuffer bb = ByteBuffer.wrap(local_block);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        for(int j = 0;  j<(data_len/64) ; j++) {
            for(int i = 0; i<16; i++) {
                ((Buffer) bb).position((j * 64) + (i * 4));
                W[i] = bb.getInt();
            }
            int a = A, b = B, c = C, d = D;
            // Four rounds of 16 steps, each with its own boolean function and word index g. For
            // example, i = 17 gives g = 86 & 15 = 6, i = 33 gives 104 & 15 = 8, and i = 50 gives
            // 350 & 15 = 14.
            for(int i=0; i < 64; i++) {
                int F = 0;
                int g = 0;
                if (i < 16) {
                    F = (b & c) | ((~b) & d);
                    g = i;
                } else if (16 <= i && i < 32) {
                    F = (d & b) | ((~d) & c);
                    g = (1 + 5 * i) & 0x0F;
                } else if (32 <= i && i < 48) {
                    F = b ^ c ^ d;
                    g = (5 + 3 * i) & 0x0F;
                } else if (48 <= i){
                    F = c ^ (b | (~d));
                    g = (7 * i) & 0x0F;
                }
                // Rotates the working values: the new a is the old d, d takes c, c takes b, and b
                // gains the rotated sum.
                int temp = d;
                d = c;
                c = b;
                F = a + F + MD5_K[i] + W[g];
                b = b + Integer.rotateLeft(F, MD5_R[i]);
                a = temp;
            }
            // Int addition wraps, giving the modulo 2^32 sums the digest needs.
            A += a;
            B += b;
            C += c;
            D += d;
        }
        // Writes A, B, C, D in little-endian order, 16 bytes starting at resofs.
        ByteBuffer bbr = ByteBuffer.wrap(result);
        bbr.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) bbr).position(resofs);
        bbr.putInt(A);
        bbr.putInt(B);
        bbr.putInt(C);
        bbr.putInt(D);        
	}

	
	
}
