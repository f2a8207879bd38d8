package uk.co.privevel.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Simple Base64 encoder, allowing streaming and different encoding widths.
 */
public class Base64Encoder
{
	/**
	 * Encode a <code>String</code> using the Base64 inline encoding/no
	 * line length.
	 * 
	 * @param stringToEncode the <code>String</code> to encode
	 * @param characterSet the character set to encode with
	 *
	 * @return Base64 encoded <code>String</code>, or <code>null</code> if the character set is unsupported
	 */
	public static String encode(String stringToEncode, String characterSet)
	{
		// getBytes() uses the platform default charset, not characterSet; characterSet only
		// decodes the Base64 output, so any ASCII-compatible set gives the same text.
		byte[] stringBytes = stringToEncode.getBytes();

		// Width 0 keeps the result on one line with no CRLF breaks.
		byte[] encodedBytes = encode(stringBytes, 0);

		String toReturn;
		try
		{
			toReturn = new String(encodedBytes, characterSet);
		}
		catch (UnsupportedEncodingException e)
		{
			// Only an unknown characterSet name reaches here, so null means "unsupported charset",
			// never an encoding failure.
			toReturn = null;
		}

		return toReturn;
	}

	/**
	 * Encode a <code>byte[]</code> using Base64.
	 * 
	 * @param bytesToEncode the <code>byte[]</code> to encode
	 * @param encodingWidth the line width in characters; 0 or less for no line breaks
	 *
	 * @return Base64 encoded <code>byte[]</code>
	 */
	public static byte[] encode(byte[] bytesToEncode, int encodingWidth)
	{
		ByteArrayInputStream inputStream = new ByteArrayInputStream(bytesToEncode);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		try
		{
			encode(inputStream, outputStream, encodingWidth);
		}
		catch (IOException e)
		{
			// Byte array streams do not throw IOException in practice, so this wrap only surfaces
			// unexpected failures as unchecked.
			throw new RuntimeException("An unexpected encoding error has occured.", e);
		}
		finally
		{
			try
			{
				inputStream.close();
			}
			catch (Throwable t)
			{
				/* Unsuccessful */
			}
			try
			{
				outputStream.close();
			}
			catch (Throwable t)
			{
				/* Unsuccessful */
			}
		}

		// Closing a ByteArrayOutputStream has no effect on its contents, so reading after the
		// finally block is fine.
		return outputStream.toByteArray();
	}

	/**
	 * Stream copy utility method. Totally unoptimised buffer size.
	 * @param source the source stream
	 * @param target the target stream
	 * @throws IOException if anything goes wrong
	 */
	private static void streamCopy(InputStream source, OutputStream target) throws IOException
	{
		int len;
		byte[] b = new byte[1024];
		// Blocks until the source reports end of stream; partial reads are written as-is, so the
		// chunk size has no effect on the output.
		while ((len = source.read(b)) != -1)
		{
			target.write(b, 0, len);
		}		
	}
	
	/**
	 * Encode an <code>InputStream</code> as Base64 into an <code>OutputStream</code>.
	 * 
	 * @param inputStream the <code>InputStream</code> to encode
	 * @param outputStream the <code>OutputStream</code> to encode into
	 * @param encodingWidth the width of the Base64 encoded stream in characters.
	 */
	public static void encode(InputStream inputStream, OutputStream outputStream, int encodingWidth) throws IOException
	{
		// The stream is not closed here so the caller keeps ownership of outputStream.
		Base64OutputStream b64out = new Base64OutputStream(outputStream, encodingWidth);
		streamCopy(inputStream, b64out);
		// Flushes a final 1 or 2 buffered bytes with '=' padding; without it up to two input bytes
		// would be lost.
		b64out.putBytes();
	}
	
	/**
	 * Base64 encoding <code>OutputStream</code> that uses line delimiters.
	 */
    static class Base64OutputStream extends OutputStream
    {
        /**
         * 76 characters is the MIME line limit, a multiple of 4 so whole groups fit on each line.
         */
        private static final int DEFAULT_LINE_LENGTH = 76;
        private static final String characterRange = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        private static final char paddingCharacter = '=';
        private static final String EOL = "\r\n";
        
		
		private OutputStream targetStream = null;
                /**
                 * Holds up to three input bytes packed big-endian into bits 23..0.
                 */
                private int buffer = 0;
                private int bytecounter = 0;
                /**
                 * Characters written on the current line; compared with linelength before each
                 * 4-character group.
                 */
                private int linecounter = 0;
                private int linelength = 0;
                
                /**
                 * Construct with default line length.
                 * @param targetStream the <code>OutputStream</code> to submit to.
                 */
                public Base64OutputStream(final OutputStream targetStream)
                {
                	this(targetStream, DEFAULT_LINE_LENGTH);
                }
                
                /**
                 * Construct with the given line length.
                 * 
                 * @param targetStream the <code>OutputStream</code> to submit Base 64 encoded bytes to
                 * @param encodingWidth the encoded line width; 0 or less for a single line
                 */
                public Base64OutputStream(final OutputStream targetStream, int encodingWidth)
                {
                	this.targetStream = targetStream;
                	this.linelength = encodingWidth;
                }
                
                
                /**
                 * Buffer a byte, writing out the encoded characters once three bytes are collected.
                 */
                @Override
                public void write(final int b) throws IOException
                {
                	// The first byte goes to bits 23..16, the second to 15..8, the third to 7..0,
                	// e.g. "Man" gives 0x4D616E.
                	final int value = (b & 0x0ff) << (16 - (this.bytecounter * 8));
                        this.buffer |= value;
                        this.bytecounter++;
                        if (this.bytecounter == 3)
                        {
                            putBytes();
                        }
                }
                
                /**
                 * <p>Close the stream putting the 'final bytes' if any.</p>
                 */
                @Override
                public void close() throws IOException
                {
                        putBytes();
                        targetStream.close();
                }
                
                /**
                 * Used for publishing and for ending the internal buffer if less
                 * than 3 characters have been pushed into the buffer.
                 * @throws IOException
                 */
                protected void putBytes() throws IOException
                {
                    if (this.bytecounter > 0)
                    {
                            // The break is written before a group, only when the line is exactly
                            // full, so output never ends with a trailing CRLF. This only lines up
                            // when linelength is a multiple of 4.
                            if ((this.linelength > 0) && (this.linecounter == this.linelength))
                            {
                                targetStream.write(EOL.getBytes());
                                this.linecounter = 0;
                            }
                            // Each shift pair isolates one 6-bit field: <<8 drops the unused top
                            // byte, >>>26 keeps the top 6 bits. For 0x4D616E this gives 19, 22, 5,
                            // 46 = "TWFu".
                            final char b1 = characterRange.charAt(this.buffer << 8 >>> 26);
                            final char b2 = characterRange.charAt(this.buffer << 14 >>> 26);
                            // With one byte, only 12 bits are meaningful, so two '=' follow; with
                            // two bytes, one '='.
                            final char b3 = (this.bytecounter < 2) ? paddingCharacter : characterRange.charAt(this.buffer << 20 >>> 26);
                            final char b4 = (this.bytecounter < 3) ? paddingCharacter : characterRange.charAt(this.buffer << 26 >>> 26);
                            targetStream.write(b1); targetStream.write(b2); targetStream.write(b3); targetStream.write(b4);
                            this.linecounter += 4;
                            // Reset so the next write starts again at bit 23 and putBytes on an
                            // empty buffer writes nothing.
                            this.bytecounter = 0;
                            this.buffer = 0;
                    }
                }
        }
    }
