import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads the game's texts: a UTF-8 resource with one text per line, line n holding text id n.
 * A backslash followed by 'n' inside a line stands for a line break.
 */
public class TextLoader {
    private static final int TEXT_COUNT = 610;

    public String[] load(String name) {
        String all = "";
        try {
            InputStream in = getClass().getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            all = new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("text load failed: ").append(name).append(' ').append(e).toString());
        }
        if (all.length() > 0 && all.charAt(0) == '\uFEFF') {
            all = all.substring(1);
        }
        int lines = 1;
        for (int i = 0; i < all.length(); i++) {
            if (all.charAt(i) == '\n') {
                lines++;
            }
        }
        String[] texts = new String[Math.max(TEXT_COUNT, lines)];
        int start = 0;
        for (int id = 0; id < texts.length; id++) {
            if (start > all.length()) {
                texts[id] = "";
                continue;
            }
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            texts[id] = unescape(all.substring(start, end));
            start = end + 1;
        }
        return texts;
    }

    // Drops a trailing '\r' and turns each "\n" (backslash, n) into a line break.
    private String unescape(String line) {
        if (line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
                sb.append('\n');
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
