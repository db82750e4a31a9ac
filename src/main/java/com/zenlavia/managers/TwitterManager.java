/*
 * Connects a Unity game to Twitter through twitter4j and reports results back to the Unity object
 * "TwitterManager" with UnitySendMessage. init builds one shared client and restores an access
 * token saved in the "twitter" preferences. login runs the OAuth flow in a dialog, and
 * loginCallback stores the new token. The request methods each run one network call on a new
 * thread and answer requestSucceeded or requestFailed, prefixed with their request id. init must
 * run first, because every method except isLogin uses the static twitter field without a null
 * check.
 */
package com.zenlavia.managers;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.UUID;

import twitter4j.IDs;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterManager {

	/**
	 * Shared client; null until init runs, and never replaced afterwards.
	 */
	public static Twitter twitter;
	/**
	 * Written by login's worker thread and read later by loginCallback.onComplete, so both steps
	 * must belong to the same login attempt.
	 */
	static RequestToken requestToken;

	public static void init(String consumerKey, String consumerSecret) {
		// Later init calls do nothing, so consumer keys passed after the first call are ignored.
		if (twitter == null) {
			twitter = new TwitterFactory().getInstance();
			twitter.setOAuthConsumer(consumerKey, consumerSecret);

			SharedPreferences pref = SharedContext.context.getSharedPreferences(
					"twitter", 0);
			String token = pref.getString("token", null);
			String tokenSecret = pref.getString("token_secret", null);
			// The token is restored only when both values are present; otherwise a null token
			// leaves the client logged out as far as isLogin can tell.
			if (token != null && tokenSecret != null) {
				AccessToken at = new AccessToken(token, tokenSecret);
				twitter.setOAuthAccessToken(at);
			} else {
				twitter.setOAuthAccessToken(null);
			}
		}
	}

	/**
	 * Checks only that a token is held locally; the server is not asked whether the token is still
	 * valid.
	 */
	public static boolean isLogin() {
		boolean result = false;
		try {
			if (twitter != null) {
				if (twitter.getOAuthAccessToken() != null) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		// result is never changed, so every path except the early return yields false, including a
		// swallowed exception.
		return result;
	}

	public static void login() {
		// The loading indicator is shown on the UI thread, the token request runs on a separate
		// thread, and the dialog is posted back to the UI thread.
		SharedContext.context.runOnUiThread(new Runnable() {
			public void run() {
				SharedContext.showLoading();
				new Thread(new Runnable() {
					public void run() {
						try {
							// A request token is exchanged only once, so each login asks for a fresh
							// one, and onComplete exchanges this same token for the access token.
							requestToken = twitter
									.getOAuthRequestToken("t4joauth://main");

							final String authUrl = requestToken
									.getAuthenticationURL();
							SharedContext.context.runOnUiThread(new Runnable() {
								public void run() {
									SharedContext.hideLoading();
									TwitterDialog dialog = new TwitterDialog(
											SharedContext.context, authUrl,
											loginCallback);
									dialog.show();
								}
							});
						} catch (Exception error) {
							// String.valueOf keeps a null exception message from failing the log
							// call.
							Log.d("in Main.OAuthLogin", String.valueOf(error.getMessage()));
							SharedContext.context.runOnUiThread(new Runnable() {
								public void run() {
									SharedContext.hideLoading();
									loginCallback.onError("error");
								}
							});
						}

					}
				}).start();
			}
		});
	}

	public static void logout() {
		SharedPreferences pref = SharedContext.context.getSharedPreferences(
				"twitter", 0);
		Editor editor = pref.edit();
		// clear removes every key in the "twitter" preferences, not only the token pair.
		editor.clear();
		editor.commit();
		// Without this step the in-memory client would stay logged in until the next process
		// start.
		twitter.setOAuthAccessToken(null);
	}

	/**
	 * Returns an empty string on any failure, such as having no access token.
	 */
	public static String getUserID() {
		String result = "";
		try {
			result = String.valueOf(twitter.getId());
		} catch (Exception e) {
		}
		return result;
	}

	public static String getUsername() {
		String result = "";
		try {
			result = String.valueOf(twitter.getScreenName());
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Receives the dialog's result; onComplete expects the Bundle to carry oauth_verifier.
	 */
	static TwitterDialog.DialogListener loginCallback = new TwitterDialog.DialogListener() {
		public void onError(String value) {
			UnityPlayer.UnitySendMessage("TwitterManager", "loginFailed", null);
		}

		public void onComplete(Bundle values) {
			String verifier = values.getString("oauth_verifier");
			try {
				AccessToken accessToken = twitter.getOAuthAccessToken(
						requestToken, verifier);
				String token = accessToken.getToken();
				String tokenSecret = accessToken.getTokenSecret();

				SharedPreferences pref = SharedContext.context
						.getSharedPreferences("twitter", 0);
				Editor editor = pref.edit();
				editor.putString("token", token);
				editor.putString("token_secret", tokenSecret);
				editor.commit();

				// For user 12345 named alice the message is "12345|||alice"; a failed lookup
				// leaves an empty part, for example "|||alice".
				UnityPlayer.UnitySendMessage("TwitterManager", "loginSucess",
						getUserID() + "|||" + getUsername());
			} catch (Exception e) {
				// A failed token exchange or store step is reported to Unity as loginFailed.
				onError("error");
			}

		}

		public void onCancel() {
			UnityPlayer.UnitySendMessage("TwitterManager", "loginFailed", null);
		}
	};

	/**
	 * Returns a fresh UUID at once. The reply arrives later as
	 * "requestId|||<IDs><id>..</id></IDs>", so Unity can match it to its request. Cursor -1 asks
	 * for the first page only. A failed request answers "requestId|||message" to requestFailed.
	 */
	public static String getFriendIds() {
		final String requestId = UUID.randomUUID().toString();
		new Thread(new Runnable() {
			public void run() {
				try {
					// Two ids, 1 and 2, produce "<IDs><id>1</id><id>2</id></IDs>".
					IDs ids = twitter.getFriendsIDs(-1);
					StringBuilder sb = new StringBuilder();
					long[] tmp = ids.getIDs();
					sb.append("<IDs>");
					for(int i = 0; i < tmp.length; i++)
					{
						sb.append("<id>");
						sb.append(tmp[i]);
						sb.append("</id>");
					}
					sb.append("</IDs>");
					
					UnityPlayer.UnitySendMessage("TwitterManager",
							"requestSucceeded", requestId + "|||" + sb.toString());
				} catch (Exception error) {
					UnityPlayer.UnitySendMessage("TwitterManager",
							"requestFailed", requestId + "|||" + error.getMessage());
				}
			}
		}).start();
		// Returns before the thread finishes, so the reply always arrives later through
		// UnitySendMessage.
		return requestId;
	}

	public static String getUserInfo(final String userID) {
		final String requestId = UUID.randomUUID().toString();
		new Thread(new Runnable() {
			public void run() {
				try {
					// A non-numeric userID makes parseLong throw, and the error is reported as
					// requestFailed.
					User user = twitter.showUser(Long.parseLong(userID));
					long id = user.getId();
					String screen_name = user.getScreenName();
					UnityPlayer.UnitySendMessage(
							"TwitterManager",
							"requestSucceeded",
							requestId
									+ "|||"
									+ "<user><id>" + id + "</id><screen_name>"
									+ screen_name + "</screen_name></user>");
				} catch (Exception error) {
					UnityPlayer.UnitySendMessage("TwitterManager",
							"requestFailed", requestId + "|||" + error.getMessage());
				}
			}
		}).start();
		return requestId;
	}

	public static String publishStream(final String msg) {
		final String requestId = UUID.randomUUID().toString();
		new Thread(new Runnable() {
			public void run() {
				try {
					// The reply carries the status text returned by the server.
					Status st = twitter.updateStatus(msg);
					UnityPlayer.UnitySendMessage("TwitterManager",
							"requestSucceeded", requestId + "|||" + st.getText());
				} catch (Exception error) {
					UnityPlayer.UnitySendMessage("TwitterManager",
							"requestFailed", requestId + "|||" + error.getMessage());
				}
			}
		}).start();
		return requestId;
	}
}
