package belvitra.localizer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.ImageUtils;
import belvitra.localizer.activities.MediaViewer;
import belvitra.localizer.activities.MessagesActivity;
import belvitra.localizer.activities.OnlineShopDetails;
import belvitra.localizer.activities.ProductDetails;
import belvitra.localizer.activities.ViewListActivityNew;
import belvitra.localizer.fragments.fragments_online_shop.fragments_edit_online_shop.OnlineShopDetailsActivity;
import belvitra.localizer.fragments.fragments_product.ProductDetailsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of an online shop's and a product's screens, opened from their rows on the main list or from a shared link. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private static final long WAIT = 15000;
    private ApiStandIn api;
    private int seller, buyer, shopId;

    @Before
    public void startServer() throws Exception {
        api = new ApiStandIn();
        api.signedUpUser(1, "admin@example.org", "password0", "Admin");
        seller = api.signedUpUser(1, "seller@example.org", "password1", "Seller");
        buyer = api.signedUpUser(1, "buyer@example.org", "password2", "Buyer");
        String s = String.valueOf(seller);
        api.putFiles("add_online_shop_", new String[]{"user_id", s, "type_of_added_online_shop", "simple_online_shop", "type", "Clothing", "name", "Wax Shop",
                "description", "African fabrics", "country", "Cameroon#-/-#France", "telephone", "+237600000000;", "email", "wax@example.org;", "web_site", ""}, "main_media", PlaceTest.jpeg());
        shopId = api.call("load_online_shops_list_", "user_id", "0", "country", "Cameroon", "start_id", "0").getJSONObject(0).getInt("id");
        api.putFiles("add_product_", new String[]{"id", String.valueOf(shopId), "user_id", s, "name", "Wax fabric", "description", "6 yards of cotton wax",
                "price", "5000", "currency", "XAF"}, "product_image0", PlaceTest.jpeg(), "product_image1", PlaceTest.jpeg());
        api.putFiles("add_product_", new String[]{"id", String.valueOf(shopId), "user_id", s, "name", "Head wrap", "description", "Silk",
                "price", "2000", "currency", "XAF"}, "product_image0", PlaceTest.jpeg());
    }

    @After
    public void stopServer() {
        api.stop();
    }

    @Test
    public void opensAShopFromItsRowWithItsProducts() throws Exception {
        OnlineShopDetailsActivity shop = openShop(buyer, "buyer@example.org");
        String shown = Screens.describe(shop);
        for (String t : new String[]{"Clothing", "Cameroon, France", "African fabrics", "+237600000000  ", "Wax fabric", "Head wrap"})
            assertTrue(t + " in " + shown, shown.contains(t));
        assertEquals(View.GONE, shop.findViewById(R.id.edit_online_shop).getVisibility());
    }

    @Test
    public void opensAShopFromASharedLink() throws Exception {
        api.openList(buyer, 1, "Cameroon", "buyer@example.org", true);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(ImageUtils.buildShareLink("online_shop", shopId)));
        OnlineShopDetails host = Robolectric.buildActivity(OnlineShopDetails.class, link).setup().get();
        OnlineShopDetailsActivity shop = Screens.follow(host, OnlineShopDetailsActivity.class);
        Loopers.idleMainUntil(() -> "Wax Shop".contentEquals(text(shop, R.id.shop_name)), WAIT);
    }

    @Test
    public void viewsAProductFromItsRowWithTheShopsOtherProducts() throws Exception {
        ProductDetailsActivity product = openProduct(buyer, "buyer@example.org");
        String shown = Screens.describe(product);
        for (String t : new String[]{"Wax fabric", "6 yards of cotton wax", "5000 (0%) XAF", "Wax Shop", "+237600000000  ", "Head wrap"})
            assertTrue(t + " in " + shown, shown.contains(t));
        assertEquals(2, ((ViewPager) product.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void showsTheProductsImagesFullScreen() throws Exception {
        ProductDetailsActivity product = openProduct(buyer, "buyer@example.org");
        ViewPager pager = product.findViewById(R.id.pager);
        pager.getChildAt(0).findViewById(R.id.image).performClick();
        MediaViewer media = Screens.follow(product, MediaViewer.class);
        assertEquals("1 of 2", media.getTitle().toString());
        assertTrue(((TextView) media.findViewById(R.id.advert_text)).getText().toString().startsWith("6 yards of cotton wax"));
    }

    @Test
    public void ordersAProductAndTheChatWithTheSellerOpens() throws Exception {
        ProductDetailsActivity product = openProduct(buyer, "buyer@example.org");
        product.findViewById(R.id.layout_buy).performClick();
        Loopers.idleMainUntil(() -> shadowOf(product).peekNextStartedActivity() != null, WAIT);
        MessagesActivity chat = Screens.follow(product, MessagesActivity.class);
        assertEquals(seller, chat.getIntent().getIntExtra("contact_id", 0));
        assertOrdered("Wax fabric");
    }

    @Test
    public void itsAuthorCannotOrderIt() throws Exception {
        ProductDetailsActivity product = openProduct(seller, "seller@example.org");
        assertEquals(View.GONE, product.findViewById(R.id.layout_buy).getVisibility());
    }

    @Test
    public void signedOutOrderOpensTheLoginDialogAndOrdersOnceSignedIn() throws Exception {
        int anonymous = api.call("create_new_user_", "locale", "en", "user_country_id", "1").getJSONObject(0).getInt("id");
        ProductDetailsActivity product = openProduct(anonymous, null);
        product.findViewById(R.id.layout_buy).performClick();
        Dialog login = loginDialog();
        assertTrue(api.server.messages.isEmpty());
        ((EditText) login.findViewById(R.id.email)).setText("buyer@example.org");
        ((EditText) login.findViewById(R.id.password)).setText("password2");
        login.findViewById(R.id.sign_in_button).performClick();
        Loopers.idleMainUntil(() -> shadowOf(product).peekNextStartedActivity() != null, WAIT);
        assertEquals(seller, Screens.follow(product, MessagesActivity.class).getIntent().getIntExtra("contact_id", 0));
        assertOrdered("Wax fabric");
    }
    /** The first product's row of the products tab, tapped, through ProductDetails up to the product and the shop's products shown. */
    private ProductDetailsActivity openProduct(int userId, String login) throws Exception {
        ViewListActivityNew list = api.openList(userId, 1, "Cameroon", login, true);
        list.findViewById(R.id.see_products).performClick();
        RecyclerView rows = list.findViewById(R.id.online_product_recycler_view);
        Loopers.idleMainUntil(() -> rows.getChildCount() == 2, WAIT);
        int first = Screens.texts(rows.getChildAt(0)).contains("Wax fabric") ? 0 : 1;
        rows.getChildAt(first).performClick();
        ProductDetails host = Screens.follow(list, ProductDetails.class);
        ProductDetailsActivity product = Screens.follow(host, ProductDetailsActivity.class);
        Loopers.idleMainUntil(() -> ((ViewGroup) product.findViewById(R.id.others_products)).getChildCount() == 2, WAIT);
        return product;
    }

    /** The login-request dialog on top, its sign-in form shown. */
    private static Dialog loginDialog() throws InterruptedException {
        Loopers.idleMainUntil(() -> Screens.latestDialog() != null && Screens.latestDialog().findViewById(R.id.sign_in_form) != null
                && Screens.latestDialog().findViewById(R.id.sign_in_form).getVisibility() == View.VISIBLE, WAIT);
        return Screens.latestDialog();
    }

    /** The buyer's order reached the seller as a message naming the product. */
    private void assertOrdered(String productName) {
        assertEquals(1, api.server.messages.size());
        java.util.Map<String, Object> order = api.server.messages.get(0);
        assertEquals(buyer, order.get("sender_id"));
        assertEquals(seller, order.get("contact_id"));
        assertTrue(String.valueOf(order.get("message")).contains(productName));
    }

    /** The shop's row on the main list, tapped, through OnlineShopDetails up to the shop and its products shown. */
    private OnlineShopDetailsActivity openShop(int userId, String login) throws Exception {
        ViewListActivityNew list = api.openList(userId, 1, "Cameroon", login, true);
        list.findViewById(R.id.see_online_shops).performClick();
        RecyclerView rows = list.findViewById(R.id.online_shop_recycler_view);
        Loopers.idleMainUntil(() -> rows.getChildCount() > 0, WAIT);
        rows.getChildAt(0).performClick();
        OnlineShopDetails host = Screens.follow(list, OnlineShopDetails.class);
        OnlineShopDetailsActivity shop = Screens.follow(host, OnlineShopDetailsActivity.class);
        RecyclerView products = shop.findViewById(R.id.product_recycler_view);
        Loopers.idleMainUntil(() -> "Wax Shop".contentEquals(text(shop, R.id.shop_name)) && products.getChildCount() == 2, WAIT);
        return shop;
    }

    private static CharSequence text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText();
    }
}
