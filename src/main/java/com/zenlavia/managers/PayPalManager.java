/*
 * Provides a PayPal payment backend as a lazily created singleton. purchaseProduct opens a
 * PayPalDialog on the store server's Pay page, passing the app id, product id and a device
 * identifier. When the dialog completes, a JSON receipt tagged with type "PayPal" is built and
 * saved. A worker thread then confirms it through DoPay, which either removes the receipt or calls
 * awakeBackground. A static initializer prepares the checkout button image, first from bundled
 * data and then, if possible, from a download. The PayPalManager.class lock guards that image
 * between the download thread and the UI thread.
 */
package com.zenlavia.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class PayPalManager extends AbstractPayManager {
	private static String appId;
	/**
	 * Created on first getInstance call, which PayManager's static backend array makes.
	 */
	private static PayPalManager instance = null;

	public static PayPalManager getInstance() {
		if (instance == null) {
			instance = new PayPalManager();
		}
		return instance;
	}

	@Override
	protected String getName() {
		// Compared with a receipt's "type" field here and in PayManager.completeTransaction.
		return "PayPal";
	}

	@Override
	public boolean canMakePayments() {
		// PayPal is therefore always offered, either directly or as a chooser button.
		return true;
	}

	@Override
	public void init(String newAppId) {
		// The inherited inited flag makes setup run once; later calls keep the first app id.
		if (!inited) {
			inited = true;

			appId = newAppId;

			startBackgroundWork();
		}
	}

	@Override
	public void purchaseProduct(String productIdentifier) {
		String productId = URLEncoder.encode(productIdentifier);

		TelephonyManager tm = (TelephonyManager) SharedContext.context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String dc;
		// Without a telephony service the fixed placeholder string is sent as the device code.
		if (tm != null) {
			dc = tm.getDeviceId();
		} else {
			dc = "unkown";
		}

		// Example: with test true the page is host +
		// "PayPalTest/Pay.ashx?appId=…&productId=…&dc=…"; otherwise the segment is "PayPal".
		PayPalDialog dlg = new PayPalDialog(SharedContext.context, PayManager.host
				+ (PayManager.test ? "PayPalTest" : "PayPal") + "/Pay.ashx?appId=" + appId + "&productId="
				+ productId + "&dc=" + URLEncoder.encode(dc),
				new PayPalDialog.DialogListener() {

					@Override
					public void onError(String s) {
						purchaseFailed("Purchase Error.");
					}

					@Override
					public void onComplete(Bundle values) {
						// signedData must be JSON containing productId; if it is not, parsing
						// throws and the flow reaches the failure call below.
						final String signedData = values.getString("signedData");
						String signature = values.getString("signature");

						try {
							JSONObject json = new JSONObject(signedData);
							// The type field lets PayManager.completeTransaction route this
							// receipt back to this class.
							final JSONObject receipt = new JSONObject();

							String productId = json.getString("productId");
							receipt.put("productId", productId);
							receipt.put("type", getName());
							receipt.put("signedData", signedData);
							receipt.put("signature", signature);

							final String r = receipt.toString();

							// The receipt is saved before the confirmation request, so if that
							// request throws, the saved receipt is kept.
							saveReceipt(r);

							// Confirm the payment with the server; drop the stored receipt if it is rejected
							new Thread(new Runnable() {
								public void run() {
									try {
										HttpURLConnection http = (HttpURLConnection) (new URL(
												PayManager.host + (PayManager.test?"PayPalTest":"PayPal")
														+ "/DoPay.ashx?data="
														+ URLEncoder.encode(r)))
												.openConnection();
										InputStream ins = http
												.getInputStream();
										ByteArrayOutputStream baos = new ByteArrayOutputStream();
										byte[] buff = new byte[1024];
										while (true) {
											int len = ins.read(buff);
											if (len < 0) {
												break;
											}
											baos.write(buff, 0, len);
										}
										String tmp = new String(
												baos.toByteArray());
										// Only a body of exactly "error" removes the receipt; any
										// other body leads to awakeBackground.
										if (tmp.equals("error")) {
											removeReceipt(r);
										} else {
											awakeBackground();
										}
										http.disconnect();
									} catch (Exception e) {
									}
								}
							}).start();
							// Returning here skips purchaseFailed, which is reached only when
							// building the receipt throws.
							return;
						} catch (Exception e) {
						}

						purchaseFailed("Purchase Error.");
					}

					@Override
					public void onCancel() {
						purchaseFailed("Purchase Canceled.");
					}
				});
		dlg.show();
	}

	@Override
	public void completeTransaction(String receipt) {
		try {
			JSONObject json = new JSONObject(receipt);
			String type = json.getString("type");
			if (!type.equals(getName())) {
				return;
			}
		} catch (Exception e) {
		}

		super.completeTransaction(receipt);
	}
	
	/**
	 * Read and written under the PayPalManager.class lock.
	 */
	private static Bitmap checkoutImg;
	
	// Bundled checkout button image, replaced by the downloaded PayPal one when available
	static {
		// The bundled image is decoded at class load, so the button has an image before any
		// download finishes.
		byte[] data = Base64.decode("R0lGODlhkQAqAPf/AAAzZv+pJv+oJJmZmczMzP7yzP/FZf+oI/rBQDNml/7vz/732vuvG/765v/+9f+qKBs3ZP+tL/7wx/7twf+rK/+sLf711OTXs//ZlP+nI/zTd/700v7qu/+nIv766/7cmtzMoo6ZlP7lrvmxEdjGmb61lRs2Y//GaUZRYuLNn0BtlsybSBs2ZP+oJb+MN/7otZt4Q2WDlvq0Hmx+hM/HqX+Sl/7iqP/UiX9tSv7fof/++5yjmPywIeTSqNSXOIyLhP7Nd3+LiZqKZP+uMX9+ef/BXMW9ppqpqF52hf+4RY2Riw88aP++Vh9Ib9OrZUZXcjhMbM3Ks/GkLjNmljJlli9UdHOJkv+vNP+xOK6pjreoif+pJ8aOOeWiOX94ZJqSe1RjeN7TsvuvHIyhqeCbLv7txnB2e0x2m8W2k3B9idO+lP+qKe/es1RUVtvRrS9JW2Z3e/Dbqk9pe7W2qSlBaP2uJf+0Pv/+9v7YkP7y0f+xNc7BnDJmlr6yjfq6K09sgR9BXv744f7wyf+rKv745K6slbW0o3+Wn/73241ySD9RVz9ifWNbUv7dnvzck/3gn+/UnfvLX5qYjP701/723P743fvNY/7rwbeul/zXg1l9m/zYhnFiTf+sLs68kP+yPP7yzj9edm9nTK+vm190fl9fT3N8du/jvf+pJf7uyE9XUq+FPPzZitCTMr6+qr68pP701Z9+QH+FiP/89/q+NqmjkX+CgqWYc/724+KwXWJsdik+YP3hou/Rl/7kq/6tK/7x1Rw3ZP6uLpmdkPvHU/7wzP/88P712//99F9gUeHHkvyxJ6WqnPrES/C9aaWNW7KSVcC4nG+CiGaIof7bl/7msPGmMv2tIuXfwXFrYf+oJvCiKfvOao18YLeIP9mfQf776PHXoE9hZ7K6saWsoa6xoJqdmP/DYY2EaI2He9nAjdm/jMu+mWJvgb7BsEZMWKl/QFRgcP722HB4gKWkkL+haKmBQ/+qKnOPn/7swThFXXF0d/Hgs/rAO/Hiuf///yH5BAEAAP8ALAAAAACRACoAAAj/AP8JHEjwHy5H3IghWMiwocOHECNKnEixosWLEolxc4SroMePA3kh8KPhEQcFKFOqXMmypcuXMGPKnEnzJYdHGvwg4AWyp4hmkRTo0HGH6J07DpIqXcq0qdOnUKNKnUq1qtKjR4fqUBCpmYieBVn5uaQDmTFwaME1WMu2rdu3cOPKnUu3rt27cNF6MIasKAc/m8AK1ICAkjFjhAJVqoQI0YLHkCNLnky5suXLmDNr3ky5caVAhPYim9QvE1hHtAgZC4RIngULG2LLnk27tu3buGu/3s27t+/fwIMLH757EqVAHjwco8UKZBkZqQhRgpUHVIHr2LNr3869u/fv4MOL/x9PvgCoPLCOgZ4go8xHS6wqTcpTQJCE+/jxh1i06E+UEADUkN+ABC4CQBT2EaigBDUwk98cELAAQYQmsPDEHAtmSCA2KiTg4YdnHHGKhvcd4eE0NaTxBH6CCAIKLJRMsoklHl3iRzF5FJPKBDz22OMpVQCwRJA1IAGAK1H4GEYYPvrjCo9C+jiBP0lK2aMrACDhYzsmdCnhhBEaYuWYZE4wzoceUvHhNGX2qMIUCYxhhBHmSFmGIHnk4YsMlxQUSRJllJEPB4QWaqg0APzBBgflhNGEkAA0wQENjwJQxaRBCklDojtYGsYfAET6CgeRcgBqp6FKSigUXdKhRA1QfP8ZCqFszMmOEYX2MOeihdJwKw1jUKHmGEcc8iEVFxAaxbJR+FNoFB7y4Y6h1F5SRio36BEJQbOMkEQjHLwg7rjkvvDoKOO6EekOSwBAQ7v7ATDKo0GMggSAQVbBhpHSAIjEK1maCwAbQdJDg7g9gCmLuGxMyIIJJNAxoQkQULwwGBTPMy4mDiuhiYdnjIvPh1GcQQWca7rxwpke8lMuuYT6UoQdI8wyEAcy2MFEDtWI4PPPQIcax8+FADBDNUJGE+rSQQAgx89yLF2ICO2KoLQcTYeQAgChUL0E0LVMjInP4UhooSRgVvwwBLXMM+ETPschMQRQsOHhFIf8/DEfCdD/gOax+IhgbAJnAG24zzYAYYcdMnAwkCPLfGJHEY3YYPnlmAdJSiFyzJAGAIXs4TQIlpZQyAwlRFpCECXQCwApNrS7R9Q7hAJAEDMYLXoVIFw+TzAUp2CDGk9QDMEPtdiiRQopoE3xDz9UbILltkTIAhqvoEyODT0MTjgIhxjSgw1GnJEAFdPY8HECNWDuvg05AJGE5Ms4MpAGy2ChfxF45OD////LQqWWUIIgQeILt2sEKZYmB0hkCgCpC0UOHqUMJSxNGo1o2tKyAIml/a94LAiGwyIEARRAIgeQQAP0zPAlLaChYhDYgxrUposc7ABNKDufCkjgvz0wYweH6BD7/8KRADgxA4BIpIbi9PeJZZhGINzInx70gAUmAAEDH8iiFrXoiT5s8Ysf6EUfPKHFPvShF2DMohiVwUUybrEPbAwjCdcGpn30Qhm66NLEjKcMTxhPC/GoGB3YGIO/rYkEkAiBCviGJj6Mgh2MJEEaqXGDImBhivpbBjcGkgkeYOEKoLzCJ4oAhBtg4JSoTKUqV8nKVrqylVoAkz7i0QYifEEZGFCGxExAh32k4wkRggIeMOAlKIDpC3i4AcpUEIN70UMdN7hBIT1khWGEAE5UWMcwiqiCaHozmkAwQBJCCUosOHEgj+DBFYbAznZeIQlFOIcBTkDPetrznvikpwEe5f8MIZjCGScQBwDqkc+CFsELYMpFERbK0G4kdKEoeFg2isCEiLLgoiVkQhGc8KFbMOGjIOUonDzKhC/ASQVMQIKHZgDSlmKhne7UAw8eMRBgyICdEcipTnfK0576tKc4wEEE2pVTovpAGD/taRsqpA+f4kBt3uBCItRmj5wygmJfWkFOhfChb/R0BSgTwgqgoQJhmSICU+AbOpK6U3ZegQHAGIgORoDUTlTgrnjNq173elccAMAFsQCAIqQgpFUAQBRvWFpg2wWAZPCVr2BiBF9hoMcRTsgHd00EViGQDbyaQlgJ4Os37mbIZ4zWQyt4bF47kVNhjEAHBNkED+xKgdr/2va2uM1tbf0aC0AIlreiAEAsgpsMwAo2EQB4g25124bmekO3UmgDhRiBg+YywrbwcNgupGBbdMABDkJYLlk9hIRnfBcOXfjGd01hjeXitgIR4EFgCEKIEVSAAmtYwwP2y9/++ve/hvXtG96wBEA8QBEAIEMp/vqABa/CBQBQxX8nTOH/bsMHFYYBRmFQ4Q57+MNrGEQFhjACD3gkEzLA7xa2EIAWu/jFMIYxhAFQCr8KNwAAAEQAEusCMiR2G35NRIyHTOQiD1kKu6DYO4zM5CYTecUPGEQnGPBEj1iiDmtgcQtaIIAue/nLYO7yAVoRKjL4FRACgLAqBIBg4Sb3/wCqAEArwkznOtuZzpwgIRfuzOc+03nLW3hABepAI+eMAMsBQAWYD8DoRjv60ZCGdCtcEOlKP9rPd94GmHCA6U73GRUBeAAF6jAC9/SEACO4xhoCIOYDdODVsI61rGdN61rbWtaWzrWud81rXgsAFVEmNQEE8w8CiIEBv9iCNgSQgWY7+9nQjra0p03taHv62gLYsra3ze1ue9vbW7jHLxjAjWET+x8DEIO66zCILLPYyfCOt7znTe95Q3kQoxbDCDIwgHMPZADp1vcIGHBsBhj84AhPuMIXzvCGO/zhEI+4xBOubgaMYN/87re/B0IAgA/AACAPuchHTvKSm/zkKO9PucpXzvKVe9zcGycIATru8Zrb/OY4z7nOd87znvv850CfecxPPfOiG/3oSE+60pfO9KY7/elQf/rQp071qlv96ljPuta3zvWue/3rPVkaAMBO9rKbXTBjP3faz872tlN97f8Qu0DEHiqQ1D3uS5t73dcO94HkHe9+T7vg8T72u7vd63/3e9wJ0nfFL17xfS/8R+A++MrP/fGDP3zXI3/3ztv976Dn++M90vm8U/7ygk+85rV++tEvvvGXd3zrJR9211v+9bFf/eYZb/rS517vhe99621v+NAHnvaE/73u3Q57f4t++dCPPumln/WAAAA7", 0) ; 
		checkoutImg=BitmapFactory.decodeByteArray(data, 0, data.length );

		// decodeStream returns null for data it cannot decode; in that case, or on any exception,
		// the bundled image stays.
		new Thread(new Runnable() {
			public void run() {
				try {
					InputStream ins = (new URL(
							"https://www.paypal.com/en_GB/GB/i/btn/btn_xpressCheckout.gif"))
							.openStream();
					Bitmap bm = BitmapFactory.decodeStream(ins);
					ins.close();
					if (bm != null) {
						synchronized (PayPalManager.class) {
							checkoutImg = bm;
						}
					}
				} catch (Exception e) {
				}
			}
		}).start();
	}
	
	@Override
	protected View getButton(final PayDialog pd, final String productIdentifier) {
		// A button made before the download finishes keeps the bundled image.
		ImageButton ib = new ImageButton(SharedContext.context);
		synchronized (PayPalManager.class) {
			ib.setImageBitmap(checkoutImg);
		}
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chooser is closed before the purchase opens its own dialog.
				pd.dismiss();
				purchaseProduct(productIdentifier);
			}
		});
		return ib;
	}
}
