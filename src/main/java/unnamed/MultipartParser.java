/*
 * Reads a multipart avatar response from the stream one line at a time. At each "--boundary" line
 * it reads the part's headers into a shared static table, then reads Content-Length bytes of image
 * data. For each part with content, it saves the image and its hash through AvatarHashCache. When
 * the login differs from the user id, it also sets the decoded image on the matching contact and
 * refreshes the contact list.
 */
package unnamed;

import core.IMLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class MultipartParser
{
    /**
     * Cleared for each part. It holds the header strings plus the part's bytes under
     * "Image-Content", and is shared across calls, so parsing runs from the loader's worker
     * thread.
     */
    private static Hashtable headers;

    static
    {
        headers = new Hashtable();
    }

    public static void parseMultipart(InputStream input, String boundary)
    {
        // after a failed part, reading continues with the rest of the stream; a failed read ends it
        do
        {
            try
            {
                String line;
                while (!(line = readLine(input)).equals("-1")) 
                {
                    // The closing "--boundary--" line does not match and is read past like any
                    // other line.
                    if (line.equals((new StringBuffer()).append("--").append(boundary).toString()))
                    {
                        int hasContent = 0;
                        headers.clear();
                        int contentLength;
                        // A part with no or zero Content-Length is skipped, so no image or hash is
                        // saved for it.
                        if ((contentLength = readHeaders(input)) > 0)
                        {
                            ByteArrayOutputStream content = new ByteArrayOutputStream(contentLength);
                            int total = 0;
                            // The chunk shrinks so reads stop at the part's end. With
                            // contentLength 2500 the reads ask for 1024, 1024, then 452 bytes.
                            int chunkSize = Math.min(1024, contentLength);
                            byte chunk[] = new byte[1024];
                            int read;
                            while ((read = input.read(chunk, 0, chunkSize)) != -1) 
                            {
                                // A zero-byte read means no data yet, so it waits half a second
                                // and tries again.
                                if (read == 0)
                                {
                                    try
                                    {
                                        Thread.sleep(500L);
                                    }
                                    catch (Exception exception) { }
                                } else
                                {
                                    total += read;
                                    if (contentLength - total < chunkSize)
                                        chunkSize = contentLength - total;
                                    content.write(chunk, 0, read);
                                    if (total >= contentLength)
                                        break;
                                }
                            }
                            // If the stream ends early, the shorter content is stored as it is.
                            headers.put("Image-Content", content.toByteArray());
                            hasContent = 1;
                        }
                        if (hasContent != 0)
                        {
                        	// A missing IMPlus-Tr, IMPlus-Lgn or IMPlus-UserID header throws, and
                        	// that part is abandoned.
                        	char tr = ((String)headers.get("IMPlus-Tr")).toCharArray()[0];
                        	String login = (String)headers.get("IMPlus-Lgn");
                        	String userId = (String)headers.get("IMPlus-UserID");
                        	String hash = (String)headers.get("IMPlus-Hash");
                            byte imageData[] = (byte[])headers.get("Image-Content");
                            String key = Contact.keyOf(tr, userId);
                            AvatarHashCache.getInstance();
                            // The image is stored before its hash. A part whose image fails to
                            // decode still records the hash.
                            AvatarHashCache.saveImage(tr, userId, imageData);
                            AvatarHashCache.getInstance().put(key, hash);
                            // Only when login differs from the user id is the in-memory contact
                            // updated and the list refreshed.
                            if (!login.equals(userId))
                            {
                                Image image;
                                image = Image.createImage(imageData, 0, imageData.length);
                                IMLoader.getContacts().getContact(key).setAvatar(image);
                                ContactList.getInstance().refreshContactById(key);
                            }
                        }
                    }
                }
                return;
            }
            catch (IOException exception)
            {
                return;
            }
            catch (Exception exception) { }
        } while (true);
    }

    private static int readHeaders(InputStream input)
        throws IOException
    {
        String line;
        // Reads header lines up to the first blank line. The name is the text before the first ':'
        // and the value is the trimmed rest. A line without ':', including the "-1" returned at
        // end of stream, throws here.
        for (line = readLine(input); !line.equals(""); line = readLine(input))
        {
            int separator = line.indexOf(':');
            String name = line.substring(0, separator);
            String value = line.substring(separator + 1).trim();
            headers.put(name, value);
        }

        if (!headers.containsKey("Content-Length"))
            return 0;
        // A non-numeric Content-Length throws NumberFormatException, which abandons the part in
        // parseMultipart.
        return Integer.parseInt((String)headers.get("Content-Length"));
    }

    private static String readLine(InputStream input)
        throws IOException
    {
        // A line ends at LF, and CR bytes are dropped wherever they appear. Each byte becomes one
        // char, so multi-byte text is not decoded. At end of stream "-1" is returned only if
        // nothing was read, otherwise the partial line is returned.
        StringBuffer buffer = new StringBuffer();
        int read;
        while ((read = input.read()) != 10) 
        {
            if (read == 13)
                continue;
            if (read == -1)
            {
                if (buffer.length() == 0)
                    return "-1";
                break;
            }
            buffer.append((char)read);
        }
        return buffer.toString();
    }
}
