// Stand-in for Twitter's service (a sign-in service), for what twitter4j calls: OAuth 1.0a tokens,
// the signed-in user, friends, users and status updates, with a few users kept in memory. It reads
// the tokens of OAuth's Authorization header and checks no signature. authenticate signs in the
// first user; a request token is exchanged for an access token once, for its verifier.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitterService extends LoopbackServer
{
	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final Map<Long, String> users = new HashMap<Long, String>();
	private final Map<Long, long[]> friends = new HashMap<Long, long[]>();
	private final Map<String, String> callbacks = new HashMap<String, String>();
	private final Map<String, String> verifiers = new HashMap<String, String>();
	private final Set<String> spent = new HashSet<String>();
	private final Map<String, Long> accessTokens = new HashMap<String, Long>();
	/** The statuses posted, newest last. */
	public final JSONArray statuses = new JSONArray();

	public TwitterService() throws Exception
	{
		users.put(12L, "alice");
		users.put(13L, "bob");
		users.put(14L, "carol");
		friends.put(12L, new long[] { 13, 14 });
		friends.put(13L, new long[] { 12 });
	}

	/** Points twitter4j at this service; call it before twitter4j is first used. */
	public void configureTwitter4j()
	{
		System.setProperty("twitter4j.restBaseURL", url() + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", url() + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", url() + "oauth/authorize");
		System.setProperty("twitter4j.oauth.authenticationURL", url() + "oauth/authenticate");
		System.setProperty("twitter4j.oauth.accessTokenURL", url() + "oauth/access_token");
	}

	@Override
	protected synchronized void handle(HttpExchange exchange, String path, Map<String, String> params) throws Exception
	{
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null)
		{
			Matcher m = OAUTH_PARAM.matcher(authorization);
			while (m.find())
			{
				parse(m.group(1) + "=" + m.group(2), params);
			}
		}
		String token = params.get("oauth_token");

		if (path.equals("/oauth/request_token"))
		{
			String requestToken = UUID.randomUUID().toString();
			callbacks.put(requestToken, params.get("oauth_callback"));
			respond(exchange, 200, "oauth_token=" + requestToken + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
		}
		else if (path.equals("/oauth/authenticate") && callbacks.containsKey(token))
		{
			String verifier = UUID.randomUUID().toString();
			verifiers.put(token, verifier);
			redirect(exchange, callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
		}
		else if (path.equals("/oauth/access_token"))
		{
			String verifier = verifiers.get(token);
			if (verifier == null || !verifier.equals(params.get("oauth_verifier")) || !spent.add(token))
			{
				respond(exchange, 401, "Invalid request token.");
				return;
			}
			long userId = 12;
			String accessToken = userId + "-" + UUID.randomUUID();
			accessTokens.put(accessToken, userId);
			respond(exchange, 200, "oauth_token=" + accessToken + "&oauth_token_secret=" + UUID.randomUUID() + "&user_id=" + userId
					+ "&screen_name=" + users.get(userId));
		}
		else if (!accessTokens.containsKey(token))
		{
			respond(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
		}
		else if (path.equals("/1.1/account/verify_credentials.json"))
		{
			respond(exchange, 200, user(accessTokens.get(token)).toString());
		}
		else if (path.equals("/1.1/friends/ids.json"))
		{
			JSONArray ids = new JSONArray();
			long[] list = friends.get(accessTokens.get(token));
			for (int i = 0; list != null && i < list.length; i++)
			{
				ids.put(list[i]);
			}
			respond(exchange, 200, new JSONObject().put("ids", ids).put("next_cursor", 0).put("previous_cursor", 0).toString());
		}
		else if (path.equals("/1.1/users/show.json") && users.containsKey(Long.parseLong(params.get("user_id"))))
		{
			respond(exchange, 200, user(Long.parseLong(params.get("user_id"))).toString());
		}
		else if (path.equals("/1.1/statuses/update.json"))
		{
			// Status ids count up from 1 here, unlike Twitter's large generated ids. Repeated text
			// is posted again, where Twitter refuses a duplicate status.
			JSONObject status = new JSONObject().put("id", statuses.length() + 1).put("text", params.get("status"))
					.put("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date()))
					.put("user", user(accessTokens.get(token)));
			statuses.put(status);
			respond(exchange, 200, status.toString());
		}
		else
		{
			respond(exchange, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
		}
	}

	/**
	 * Twitter's user objects carry many more fields; this one has only id, id_str, screen_name and
	 * name.
	 */
	private JSONObject user(long id) throws Exception
	{
		return new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("screen_name", users.get(id)).put("name", users.get(id));
	}
}
