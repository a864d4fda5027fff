// Stand-in for the older servers of the tab app's groups, exams, class members and downloads (the
// http://*.example hosts written in com.alvilix.group, examination, trainingclass and transfer).
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Seed: the top-level key {@code classes}. Downloadable course files are served for the legacy
 * courses of type VIDEO, CSF, TXT and IMAGE under {@code media.example/public/<id6 less 3>/<id6>/1/sd/},
 * with {@code Range: bytes=N-} answered by 206.
 */
public final class ClassApi {
	/** Size of every served course file: a few 16 KiB chunks, so progress moves. */
	static final int FILE_SIZE = 40000;

	private ClassApi() {
	}

	static void register(StubServer s) {
		try {
			JSONArray courses = s.seed().getJSONObject("legacy").getJSONArray("courses");
			for (int i = 0; i < courses.length(); i++) {
				String id = "000000" + courses.getJSONObject(i).getString("courseid");
				id = id.substring(id.length() - 6);
				String dir = "/public/" + id.substring(0, 3) + "/" + id + "/1/sd/";
				switch (courses.getJSONObject(i).getString("type")) {
				case "CSF":
					file(s, dir + "index.xml");
					file(s, dir + "screen.mp4");
					// fall through: a CSF course also has its video
				case "VIDEO":
					file(s, dir + "video.mp4");
					break;
				case "TXT":
					file(s, dir + "file.txt");
					break;
				case "IMAGE":
					file(s, dir + "file.jpg");
					break;
				default:
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException("bad classes seed", e);
		}
	}

	private static void file(StubServer s, String path) {
		s.route("media.example", path, ex -> sendFile(ex, content(path)));
	}

	/** The bytes of a served file: its path repeated up to FILE_SIZE. */
	public static byte[] content(String path) {
		byte[] name = path.getBytes(StandardCharsets.UTF_8);
		byte[] data = new byte[FILE_SIZE];
		for (int i = 0; i < data.length; i++)
			data[i] = name[i % name.length];
		return data;
	}

	private static void sendFile(HttpExchange ex, byte[] data) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = 0;
		if (range != null && range.matches("bytes=\\d+-"))
			from = Math.min(data.length, Integer.parseInt(range.substring(6, range.length() - 1)));
		byte[] part = Arrays.copyOfRange(data, from, data.length);
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		if (from > 0)
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		ex.sendResponseHeaders(from > 0 ? 206 : 200, part.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(part);
		}
	}
}
