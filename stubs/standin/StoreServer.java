// Stand-in for the game's store server: a small catalogue and PayPal checkouts, in memory, on
// loopback. Its checkout answers unpaid (a denial to the dialog's callback) unless a test's own
// call to setPaying(true) made it pay.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreServer extends LoopbackServer
{
	private static final String CALLBACK = "paypal://done";

	private final JSONObject catalogue = new JSONObject();
	private final byte[] key = new byte[32];
	private volatile boolean paying;
	private int orders;

	public StoreServer() throws Exception
	{
		new SecureRandom().nextBytes(key);
		catalogue.put("gems100", new JSONObject().put("productId", "gems100").put("title", "100 Gems").put("price", "0.99"));
		catalogue.put("gems500", new JSONObject().put("productId", "gems500").put("title", "500 Gems").put("price", "3.99"));
	}

	public void setPaying(boolean paying)
	{
		this.paying = paying;
	}

	@Override
	protected void handle(HttpExchange exchange, String path, Map<String, String> params) throws Exception
	{
		if (path.equals("/GetProductsData.ashx"))
		{
			JSONArray products = new JSONArray();
			for (String id : params.get("productIds").split(","))
			{
				if (catalogue.has(id))
				{
					products.put(catalogue.get(id));
				}
			}
			respond(exchange, 200, products.toString());
		}
		else if (path.equals("/PayPal/Pay.ashx") || path.equals("/PayPalTest/Pay.ashx"))
		{
			if (!paying)
			{
				redirect(exchange, CALLBACK + "?denied=1");
				return;
			}
			String signedData = new JSONObject().put("productId", params.get("productId")).put("orderId", "PP-" + (++orders)).toString();
			redirect(exchange, CALLBACK + "?signedData=" + URLEncoder.encode(signedData, StandardCharsets.UTF_8) + "&signature="
					+ URLEncoder.encode(sign(signedData), StandardCharsets.UTF_8));
		}
		else if (path.equals("/PayPal/DoPay.ashx") || path.equals("/PayPalTest/DoPay.ashx"))
		{
			JSONObject receipt = new JSONObject(params.get("data"));
			String signedData = receipt.getString("signedData");
			boolean valid = sign(signedData).equals(receipt.getString("signature"));
			respond(exchange, 200, valid ? "ok" : "error");
		}
		else
		{
			respond(exchange, 404, "not found");
		}
	}

	private String sign(String data) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}
}
