// Stand-in for the app's back-end servers: the update file (BuildConfig.UPDATE_URL = https://updates.example/download/app/update_v2.json).
package stubserver;

import org.json.JSONObject;

/**
 * GET of the update file returns the published release, JSON {versioncode, versionname, url,
 * description}; it starts as the seed's "update" and {@link StubServer#publishUpdate} replaces it.
 */
final class UpdateApi {
	static final String HOST = "updates.example";
	static final String PATH = "/download/app/update_v2.json";
	static final String TABLE = "update.release";

	private UpdateApi() {
	}

	static void register(StubServer s) {
		s.route(HOST, PATH, ex -> {
			JSONObject release = s.get(TABLE, PATH);
			if (release == null)
				release = s.seed().optJSONObject("update");
			if (release == null)
				StubServer.sendJson(ex, 404, new JSONObject());
			else
				StubServer.sendJson(ex, 200, release);
		});
	}
}
