/*
 * Stand-in for the content API's media and map hosts (see StubServers): placeholder files for the data set's media,
 * made on request. An image is one solid colour (the colour from its uuid) at the size asked for, audio is a short
 * tone (PCM WAV data, whatever the file name says), video is a minimal MP4 with no tracks, and a map is the .mbtiles
 * file that stubs/server/prepare.sh made with a few solid tiles. Unknown uuids get 404.
 */
package stubs.server;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class MediaFiles implements StubServers.Api {
    /** <uuid>[_<W>x<H>].<type> under a content provider's folder. */
    private static final Pattern FILE = Pattern.compile("([0-9a-f-]+)(?:_(\\d+)x(\\d+))?\\.(jpg|jpeg|png|m4a|mp4)");
    private final ContentData mData;
    private final File mDir;
    private final Map<String, byte[]> mMade = new ConcurrentHashMap<>();

    MediaFiles(ContentData data, File dir) {
        mData = data;
        mDir = dir;
    }

    @Override
    public void serve(Call call) throws IOException {
        String[] p = call.path;
        if (!call.method.equals("GET") && !call.method.equals("HEAD")) throw new Call.Refusal(405, call.method + " not allowed");
        if (call.host.startsWith("mbtiles.")) {
            JsonObject o = p.length == 1 && p[0].endsWith(".mbtiles") ? mData.get(p[0].replace(".mbtiles", "")) : null;
            File file = new File(mDir, "map.mbtiles");
            if (o == null || !o.has("map") || !file.exists()) throw new Call.Refusal(404, "no map " + String.join("/", p));
            call.file("application/octet-stream", Files.readAllBytes(file.toPath()));
        } else if (p.length == 2 && p[0].equals("featured") && mData.mediaUuids().contains(p[1])) {
            call.file("image/jpeg", image(p[1], 800, 600, "jpg"));
        } else if (p.length == 3 && p[0].equals("cities") && "city".equals(ContentData.type(mData.get(p[1])))) {
            call.file("image/jpeg", image(p[1] + p[2], 800, 600, "jpg"));
        } else {
            Matcher m = p.length == 2 ? FILE.matcher(p[1]) : null;
            if (m == null || !m.matches() || !mData.mediaUuids().contains(m.group(1))) {
                throw new Call.Refusal(404, "no media " + String.join("/", p));
            }
            String type = m.group(4);
            if (type.equals("m4a")) {
                call.file("audio/mp4", mMade.computeIfAbsent("tone", k -> tone()));
            } else if (type.equals("mp4")) {
                call.file("video/mp4", mMade.computeIfAbsent("video", k -> video()));
            } else {
                int w = m.group(2) == null ? 800 : Math.min(2000, Integer.parseInt(m.group(2)));
                int h = m.group(3) == null ? 600 : Math.min(2000, Integer.parseInt(m.group(3)));
                call.file(type.equals("png") ? "image/png" : "image/jpeg", image(m.group(1), w, h, type));
            }
        }
    }

    private byte[] image(String uuid, int w, int h, String type) {
        return mMade.computeIfAbsent(uuid + w + "x" + h + type, k -> {
            BufferedImage image = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((uuid.hashCode() & 0xff) / 255f, 0.35f, 0.85f);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, rgb);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, type.equals("png") ? "png" : "jpg", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        });
    }

    /** Half a second of a 440 Hz tone, 8 kHz 16-bit mono PCM in a WAV file. */
    private static byte[] tone() {
        int rate = 8000, samples = rate / 2;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + samples * 2));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples * 2));
            for (int i = 0; i < samples; i++) {
                out.writeShort(Short.reverseBytes((short) (Math.sin(2 * Math.PI * 440 * i / rate) * 8000)));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** An MP4 of one second with no tracks: an ftyp box and a moov box holding its mvhd. */
    private static byte[] video() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(24);
            out.writeBytes("ftypisom");
            out.writeInt(0x200);
            out.writeBytes("isommp41");
            out.writeInt(116);
            out.writeBytes("moov");
            out.writeInt(108);
            out.writeBytes("mvhd");
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(1000);
            out.writeInt(1000);
            out.writeInt(0x00010000);
            out.writeShort(0x0100);
            out.write(new byte[10]);
            for (int v : new int[]{0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000}) out.writeInt(v);
            out.write(new byte[24]);
            out.writeInt(1);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
