/*
 * Picks the activity to open when the app is launched from a tapped push notification, using the
 * notification's extras. If "from" matches the hard-coded sender and the type is promotional, the
 * offer is downloaded, trying up to three times with 800 ms between tries. Its type is then mapped
 * to a details screen, and the extras that screen needs are added. Every other message goes to the
 * first registered Fcm subscriber that claims it. A null result means there is no special
 * destination.
 */
package com.quavazo.mynews360.logic.fcm;

import android.content.Context;
import android.os.Bundle;

import com.quavazo.mynews360.AlertDetailsActivity;
import com.quavazo.mynews360.OfferDetailsActivity;
import com.quavazo.mynews360.OffersActivity;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.offers.Offer;
import com.quavazo.mynews360.logic.offers.Type;

import java.util.Calendar;

public class AppStartHandler {

		public static Class handle(Context context, Bundle extras) {

		if (extras == null) {
		return null;
		}

		final String from = extras.getString("from", "");

		switch(from)
		{
		case "306105582222":// mynews
				if ("promotional".equalsIgnoreCase(extras.getString("type", ""))) {
						// If the id is not numeric, NumberFormatException is thrown out of this
						// method. A missing id parses to 0, which skips the download.
						int offerId = Integer.parseInt(extras.getString("id", "0"));
						if (offerId > 0) {
						Offer dlOffer = Offer.downloadOffer(offerId);
						if (dlOffer == null) {
						try {
						Thread.sleep(800);
						} catch (Exception ee) {
						}
						dlOffer = Offer.downloadOffer(offerId);
						if (dlOffer == null) {
						try {
						Thread.sleep(800);
						} catch (Exception ee) {
						}
						dlOffer = Offer.downloadOffer(offerId);
						}
						}
						if (dlOffer == null) {
						return null;
						}
						// Only these three offer types lead to a destination. Any other type
						// reaches the return null below.
						if (dlOffer.getType() == Type.USED_INFLUX || dlOffer.getType() == Type.GEO_TARGETING) {
						extras.putLong("com.quavazo.mynews360.OfferId", dlOffer.getId());
						extras.putString("com.quavazo.mynews360.AddBackStack", OffersActivity.class.getName());
						return OfferDetailsActivity.class;
						}
						else if (dlOffer.getType() == Type.PUSH_NOTIFICATION) {
						extras.putString("date", Utils.formatDate(Calendar.getInstance(), "MMM d, yyyy h:mm a"));
						return AlertDetailsActivity.class;
						}
						}
						return null;
				}
				// non-promotional messages fall through to the subscribers
		default:
			// Only the first subscriber that claims the message is asked. If its handleTap throws,
			// null is returned and later subscribers are not tried.
			for(FcmSubscriber sub : com.quavazo.mynews360.logic.fcm.Fcm.Subscribers) {
						if (!sub.isMyMessage(from, extras)) continue;
								try
								{
								return sub.handleTap(context, extras);
								}
						catch(Exception e)
						{
						}
				return null;
				}
			return null;
		}
		}

}
