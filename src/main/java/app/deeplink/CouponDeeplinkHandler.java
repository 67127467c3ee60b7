/*
 * Handles coupon deeplinks: canHandle takes the text after the prefix as a coupon token, starts
 * its redemption and remembers the request, and onEvent watches coupon status updates to show a
 * success dialog for that same request. The handler registers for those updates as soon as it is
 * built.
 */
package app.deeplink;

import app.access.PurchaseManager;
import app.edit.DialogFactory;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

import de.motorpresse.ams.digimagkiosk.R;

public class CouponDeeplinkHandler extends DeeplinkHandler implements EventListener
{

    private PurchaseManager.CouponRedeem pendingCouponRequest;

    public CouponDeeplinkHandler()
    {

        super("obnomex://engine/redeem/");

        EventPoster.register("evCouponRequestStatusUpdate", this);
    }

    @Override
    public boolean canHandle(String url)
    {
        /*
        url: the prefix followed by the coupon token
         */

        try
        {

            // A url shorter than the prefix throws here and is caught below, giving false; the
            // prefix followed by "ABC" yields the token "ABC".
            String token = url.substring(this.prefix.length());

            // Checking a url thus also starts a redemption, and each call replaces the pending
            // request.
            this.pendingCouponRequest = App.getInstance().getSessionStore().redeemCoupon(token);

            if (pendingCouponRequest != null)
                return true;
            else
                return false;
        }
        catch (Throwable ex)
        {

            ex.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean onEvent(String event, Object o)
    {

        if (event != null && event.equals("evCouponRequestStatusUpdate"))
        {


            if (o != null && o instanceof PurchaseManager.CouponRedeem)
            {

                PurchaseManager.CouponRedeem couponRedeem = (PurchaseManager.CouponRedeem)o;
                // The identity check means only the request from the latest canHandle call can
                // open the dialog; other requests and statuses other than 4 are ignored.
                if (o == pendingCouponRequest)
                {

                    if (couponRedeem.getStatus() == 4)
                    {
                        //success
                        DialogFactory.DialogBuilder d = App.getInstance().getJsonParser().createBuilder(R.string.couponDeeplinkRedeemSuccessMsgText
                        );

                        d.setTitle(R.string.couponDeeplinkRedeemSuccessMsgTitle);
                        d.show();

                    }
                }
            }
        }

        return true;
    }
}
