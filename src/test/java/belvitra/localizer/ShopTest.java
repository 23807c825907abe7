package belvitra.localizer;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import app.util.AppConfig;
import app.util.ImageUtils;
import belvitra.localizer.activities.MediaViewer;
import belvitra.localizer.activities.MessagesActivity;
import belvitra.localizer.activities.OnlineShopDetails;
import belvitra.localizer.activities.ProductDetails;
import belvitra.localizer.activities.SharedProductContentActivity;
import belvitra.localizer.activities.ViewListActivityNew;
import belvitra.localizer.fragments.fragments_online_shop.OnlineShopCommentsActivity;
import belvitra.localizer.fragments.fragments_online_shop.OnlineShopMessageImageActivity;
import belvitra.localizer.fragments.fragments_online_shop.fragments_edit_online_shop.ManageOnlineShopCountriesActivity;
import belvitra.localizer.fragments.fragments_online_shop.fragments_edit_online_shop.OnlineShopDetailsActivity;
import belvitra.localizer.fragments.fragments_product.ProductDetailsActivity;

import static belvitra.localizer.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of an online shop's and a product's screens, opened from their rows on the main list or from a shared link. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * The single limit given to every Loopers.idleMainUntil wait in this class, including those
     * inside the helpers.
     */
    private static final long WAIT = 15000;
    private ApiStandIn api;
    private int seller, buyer, shopId;
    /** The main list and the shop's host screen that openShop went through. */
    private ViewListActivityNew list;
    /**
     * Only openShop assigns this field. The deletion test relies on having called openShop first.
     * opensAShopFromASharedLink declares a local host that hides this field.
     */
    private OnlineShopDetails host;

    @Before
    public void startServer() throws Exception {
        api = new ApiStandIn();
        // the app's download directory is a constant, fixed by the first test of the run: this test's storage is put there, as on a phone
        ShadowEnvironment.setExternalStorageDirectory(new File(AppConfig.APP_DIRECTORY).getParentFile().getParentFile().toPath());
        // The first account's id is not kept; only the seller and the buyer are used below.
        api.signedUpUser(1, "admin@example.org", "password0", "Admin");
        seller = api.signedUpUser(1, "seller@example.org", "password1", "Seller");
        buyer = api.signedUpUser(1, "buyer@example.org", "password2", "Buyer");
        // The seller's id as text becomes the user_id of the shop and of both products, which
        // makes the seller their author; itsAuthorCannotOrderIt and postsAPhotoCommentOnAShop
        // depend on this.
        String s = String.valueOf(seller);
        // The two countries are joined with the "#-/-#" separator, and
        // opensAShopFromItsRowWithItsProducts expects them shown as "Cameroon, France". The phone
        // and email values each end with ";", and the phone is expected on screen followed by two
        // spaces.
        api.putFiles("add_online_shop_", new String[]{"user_id", s, "type_of_added_online_shop", "simple_online_shop", "type", "Clothing", "name", "Wax Shop",
                "description", "African fabrics", "country", "Cameroon#-/-#France", "telephone", "+237600000000;", "email", "wax@example.org;", "web_site", ""}, "main_media", ApiStandIn.jpeg());
        // The shop id is not taken from the add call. It is the first row of the Cameroon list
        // from start_id 0, which holds only because a single shop is seeded.
        shopId = api.call("load_online_shops_list_", "user_id", "0", "country", "Cameroon", "start_id", "0").getJSONObject(0).getInt("id");
        // Two images for this product: the pager later counts 2 pages and the media viewer titles
        // the first "1 of 2".
        api.putFiles("add_product_", new String[]{"id", String.valueOf(shopId), "user_id", s, "name", "Wax fabric", "description", "6 yards of cotton wax",
                "price", "5000", "currency", "XAF"}, "product_image0", ApiStandIn.jpeg(), "product_image1", ApiStandIn.jpeg());
        // A second product with one image, so the product screens have another product of the same
        // shop to list.
        api.putFiles("add_product_", new String[]{"id", String.valueOf(shopId), "user_id", s, "name", "Head wrap", "description", "Silk",
                "price", "2000", "currency", "XAF"}, "product_image0", ApiStandIn.jpeg());
    }

    @After
    public void stopServer() {
        api.stop();
    }

    @Test
    public void opensAShopFromItsRowWithItsProducts() throws Exception {
        // Opened as the buyer, who is not the shop's author, so the edit control checked below
        // stays hidden.
        OnlineShopDetailsActivity shop = openShop(buyer, "buyer@example.org");
        // Screens.describe joins the screen's visible text into one string; each expected fragment
        // is checked against it, and the whole string goes into the failure message.
        String shown = Screens.describe(shop);
        // "Cameroon, France" is the stored "Cameroon#-/-#France" as displayed. The phone number is
        // expected with two trailing spaces where the stored value had a ";".
        for (String t : new String[]{"Clothing", "Cameroon, France", "African fabrics", "+237600000000  ", "Wax fabric", "Head wrap"})
            assertTrue(t + " in " + shown, shown.contains(t));
        // Hidden for a non-owner; in ownerDeletesTheShopAndTheListDropsIt the seller taps this
        // same control.
        assertEquals(View.GONE, shop.findViewById(R.id.edit_online_shop).getVisibility());
    }

    @Test
    public void opensAShopFromASharedLink() throws Exception {
        // The main list is opened for the buyer before the link screen is built, as the other link
        // tests here also do; the returned screen is not used.
        api.openList(buyer, 1, "Cameroon", "buyer@example.org", true);
        // The link comes from the app's own ImageUtils.buildShareLink for the "online_shop" kind
        // and the seeded id, wrapped in ACTION_VIEW the way a tapped link arrives.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(ImageUtils.buildShareLink("online_shop", shopId)));
        OnlineShopDetails host = Robolectric.buildActivity(OnlineShopDetails.class, link).setup().get();
        // The host screen starts the shop screen, and Screens.follow takes that started activity
        // from the host.
        OnlineShopDetailsActivity shop = Screens.follow(host, OnlineShopDetailsActivity.class);
        // The shop name arrives through a server call, so the test waits for it to appear instead
        // of asserting at once.
        Loopers.idleMainUntil(() -> "Wax Shop".contentEquals(text(shop, R.id.shop_name)), WAIT);
    }

    @Test
    public void viewsAProductFromItsRowWithTheShopsOtherProducts() throws Exception {
        ProductDetailsActivity product = openProduct(buyer, "buyer@example.org");
        String shown = Screens.describe(product);
        // The price 5000 and currency XAF were seeded; the expected text places "(0%)" between
        // them. "Head wrap" shows up as the shop's other product.
        for (String t : new String[]{"Wax fabric", "6 yards of cotton wax", "5000 (0%) XAF", "Wax Shop", "+237600000000  ", "Head wrap"})
            assertTrue(t + " in " + shown, shown.contains(t));
        // One page per seeded image of "Wax fabric", which had two.
        assertEquals(2, ((ViewPager) product.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void showsTheProductsImagesFullScreen() throws Exception {
        ProductDetailsActivity product = openProduct(buyer, "buyer@example.org");
        ViewPager pager = product.findViewById(R.id.pager);
        // Taps the image on the pager's first page, which opens the full-screen viewer.
        pager.getChildAt(0).findViewById(R.id.image).performClick();
        MediaViewer media = Screens.follow(product, MediaViewer.class);
        // "1 of 2": the first of the product's two images.
        assertEquals("1 of 2", media.getTitle().toString());
        // Only the start is compared, so any text the viewer adds after the description does not
        // matter.
        assertTrue(((TextView) media.findViewById(R.id.advert_text)).getText().toString().startsWith("6 yards of cotton wax"));
    }

    @Test
    public void ordersAProductAndTheChatWithTheSellerOpens() throws Exception {
        ProductDetailsActivity product = openProduct(buyer, "buyer@example.org");
        // Signed in as the buyer, the order starts from this tap alone; a card on the main list
        // asks for confirmation first.
        product.findViewById(R.id.layout_buy).performClick();
        // The chat is started only after the order goes through the server, so the test waits
        // until some activity has been started.
        Loopers.idleMainUntil(() -> shadowOf(product).peekNextStartedActivity() != null, WAIT);
        MessagesActivity chat = Screens.follow(product, MessagesActivity.class);
        // The chat partner must be the seeded seller, the author of the product.
        assertEquals(seller, chat.getIntent().getIntExtra("contact_id", 0));
        // Besides the chat, exactly one message naming the product must have reached the server.
        assertOrdered("Wax fabric");
    }

    @Test
    public void itsAuthorCannotOrderIt() throws Exception {
        // The seller authored the product, so the buy control is GONE for them.
        ProductDetailsActivity product = openProduct(seller, "seller@example.org");
        assertEquals(View.GONE, product.findViewById(R.id.layout_buy).getVisibility());
    }

    @Test
    public void signedOutOrderOpensTheLoginDialogAndOrdersOnceSignedIn() throws Exception {
        // Creates a server user that has no login; openProduct then opens the list for it with a
        // null login, so the app starts signed out.
        int anonymous = api.call("create_new_user_", "locale", "en", "user_country_id", "1").getJSONObject(0).getInt("id");
        ProductDetailsActivity product = openProduct(anonymous, null);
        product.findViewById(R.id.layout_buy).performClick();
        // Tapping buy while signed out must bring up the sign-in form.
        Dialog login = loginDialog();
        // No order is sent before sign-in.
        assertTrue(api.server.messages.isEmpty());
        ((EditText) login.findViewById(R.id.email)).setText("buyer@example.org");
        ((EditText) login.findViewById(R.id.password)).setText("password2");
        // After sign-in the order continues with no second tap on buy; the test waits for the chat
        // to start.
        login.findViewById(R.id.sign_in_button).performClick();
        Loopers.idleMainUntil(() -> shadowOf(product).peekNextStartedActivity() != null, WAIT);
        assertEquals(seller, Screens.follow(product, MessagesActivity.class).getIntent().getIntExtra("contact_id", 0));
        assertOrdered("Wax fabric");
    }
    @Test
    public void failedOrdersCloseTheirProgressDialogAndTheLoginFormShowsWithoutPhoneCodes() throws Exception {
        int anonymous = api.call("create_new_user_", "locale", "en", "user_country_id", "1").getJSONObject(0).getInt("id");
        ProductDetailsActivity product = openProduct(anonymous, null);
        product.getSharedPreferences("app_informations", 0).edit().putString("access_phone_code_", api.base + "/no_such_call_")
                .putString("buy_product_", api.base + "/no_such_call_").commit();
        product.findViewById(R.id.layout_buy).performClick();
        Dialog login = loginDialog();
        EditText email = login.findViewById(R.id.email);
        // A digits-only entry in the email field; with the phone-code lookup failing, the form
        // must still answer with an error on this field.
        email.setText("690000000");
        ((EditText) login.findViewById(R.id.password)).setText("password2");
        login.findViewById(R.id.sign_in_button).performClick();
        // The error on the field shows the failed lookup was reported on the form itself.
        Loopers.idleMainUntil(() -> email.getError() != null, WAIT);
        // The sign-in URL was not redirected, so signing in with the email address succeeds.
        email.setText("buyer@example.org");
        login.findViewById(R.id.sign_in_button).performClick();
        // Waits until a newer dialog than the login form exists and is closed again, which marks
        // the end of sign-in.
        Loopers.idleMainUntil(() -> Screens.latestDialog() != login && !Screens.latestDialog().isShowing(), WAIT);
        // Now signed in, the buy tap goes to the redirected order URL.
        product.findViewById(R.id.layout_buy).performClick();
        // The dialog shown right after the tap is the order's progress dialog.
        Dialog progress = Screens.latestDialog();
        // The progress dialog must close even though the order call fails.
        Loopers.idleMainUntil(() -> !progress.isShowing(), WAIT);
        // The failed order records no message.
        assertTrue(api.server.messages.isEmpty());
    }

    @Test
    public void sharesAProductWithItsFirstImageAndCopiesItsLink() throws Exception {
        ProductDetailsActivity product = openProduct(buyer, "buyer@example.org");
        JSONObject wax = product("Wax fabric");
        // The image field is split on "/" and its first part is kept; cached() appends ".jpg" to
        // that part.
        String image = wax.getString("image").split("/")[0];
        // The share tap is made only once the image file is on disk.
        Loopers.idleMainUntil(() -> cached(product, image), WAIT);
        product.findViewById(R.id.layout_share).performClick();
        // The link copied from the share dialog is read back from the clipboard.
        Screens.latestDialog().findViewById(R.id.copy_link).performClick();
        String link = ((ClipboardManager) product.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // After "/product/" come nine digits and then the product id.
        // sharesASharedProductAgainWithTheServersLink shows the nine digits are the sharing user's
        // id padded with zeros.
        assertTrue(link, link.matches(".*/product/\\d{9}" + wax.getInt("id")));
        Screens.latestDialog().findViewById(R.id.share).performClick();
        // The started activity is a chooser, and the actual send intent travels in its
        // EXTRA_INTENT.
        Intent share = shadowOf(product).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Wax fabric"));
        // The shared stream points at the cached image file of the product.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(image + ".jpg"));
    }

    @Test
    public void signedOutShareOpensTheLoginDialogAndSharesTheServersLinkOnceSignedIn() throws Exception {
        int anonymous = api.call("create_new_user_", "locale", "en", "user_country_id", "1").getJSONObject(0).getInt("id");
        ProductDetailsActivity product = openProduct(anonymous, null);
        JSONObject wax = product("Wax fabric");
        Loopers.idleMainUntil(() -> cached(product, wax.optString("image").split("/")[0]), WAIT);
        product.findViewById(R.id.layout_share).performClick();
        // A signed-out share tap brings up the login form instead of sharing.
        Screens.latestDialog().findViewById(R.id.share).performClick();
        Dialog login = loginDialog();
        ((EditText) login.findViewById(R.id.email)).setText("buyer@example.org");
        ((EditText) login.findViewById(R.id.password)).setText("password2");
        // After sign-in the share continues by itself; the next line waits for the chooser to
        // start.
        login.findViewById(R.id.sign_in_button).performClick();
        Loopers.idleMainUntil(() -> shadowOf(product).peekNextStartedActivity() != null, WAIT);
        Intent share = shadowOf(product).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // (?s) lets "." match line breaks, since the shared text can hold lines before the link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).matches("(?s).*/product/\\d{9}" + wax.getInt("id")));
        // The server records the product id in the buyer's "shared" list, so the share was made as
        // the signed-in buyer.
        assertEquals(java.util.List.of(wax.getInt("id")), user(buyer).get("shared"));
    }

    @Test
    public void goesToTheProductsShop() throws Exception {
        ProductDetailsActivity product = openProduct(buyer, "buyer@example.org");
        // The shop is opened through its host screen, so two follows are needed, and the shop
        // screen's loading is awaited.
        product.findViewById(R.id.go_to_shop).performClick();
        shownWithItsProducts(Screens.follow(Screens.follow(product, OnlineShopDetails.class), OnlineShopDetailsActivity.class));
    }

    @Test
    public void opensAnotherProductOfTheShopInPlaceOfThisOne() throws Exception {
        ProductDetailsActivity product = openProduct(buyer, "buyer@example.org");
        ViewGroup others = product.findViewById(R.id.others_products);
        // Clicks every row whose text contains "Head wrap"; the order of the rows is not assumed.
        for (int i = 0; i < others.getChildCount(); i++)
            if (Screens.texts(others.getChildAt(i)).contains("Head wrap")) others.getChildAt(i).performClick();
        // The current product screen finishes, so the other product replaces it rather than
        // stacking on top.
        assertTrue(product.isFinishing());
        // The old screen starts a new ProductDetails host, which starts the product screen.
        ProductDetailsActivity other = Screens.follow(Screens.follow(product, ProductDetails.class), ProductDetailsActivity.class);
        assertEquals("Head wrap", text(other, R.id.product_name).toString());
        // The buyer is not the author of "Head wrap" either, so its buy control shows.
        assertEquals(View.VISIBLE, other.findViewById(R.id.layout_buy).getVisibility());
    }

    @Test
    public void allTheShopsProductsOpenTheListsProductsTab() throws Exception {
        ViewListActivityNew list = api.openList(buyer, 1, "Cameroon", "buyer@example.org", true);
        // The horizontal product cards shown on the main list itself.
        RecyclerView cards = list.findViewById(R.id.horiz_product_recycler_view);
        Loopers.idleMainUntil(() -> cards.getChildCount() > 0, WAIT);
        // Hidden before any product screen reports back.
        assertEquals(View.GONE, list.findViewById(R.id.layout5).getVisibility());
        cards.getChildAt(0).performClick();
        ProductDetails host = Screens.follow(list, ProductDetails.class);
        ProductDetailsActivity product = Screens.follow(host, ProductDetailsActivity.class);
        product.findViewById(R.id.all_products).performClick();
        // Robolectric does not pass results between these screens, so the product's result goes by
        // hand to its host, and the host's result then goes to the list.
        shadowOf(host).receiveResult(product.getIntent(), shadowOf(product).getResultCode(), shadowOf(product).getResultIntent());
        shadowOf(list).receiveResult(host.getIntent(), shadowOf(host).getResultCode(), shadowOf(host).getResultIntent());
        // The list shows this section once the result of "all products" reaches it.
        assertEquals(View.VISIBLE, list.findViewById(R.id.layout5).getVisibility());
    }

    @Test
    public void ordersFromAProductCardOfTheList() throws Exception {
        ViewListActivityNew list = api.openList(buyer, 1, "Cameroon", "buyer@example.org", true);
        RecyclerView cards = list.findViewById(R.id.horiz_product_recycler_view);
        // Waits until the first card is "Wax fabric", since assertOrdered checks for that name.
        Loopers.idleMainUntil(() -> cards.getChildCount() > 0 && Screens.texts(cards.getChildAt(0)).contains("Wax fabric"), WAIT);
        cards.getChildAt(0).findViewById(R.id.order_product).performClick();
        // An order from a card first opens a dialog with a confirm button; the test waits for that
        // button.
        Loopers.idleMainUntil(() -> Screens.latestDialog() != null && Screens.latestDialog().findViewById(R.id.confirm_button) != null, WAIT);
        Screens.latestDialog().findViewById(R.id.confirm_button).performClick();
        Loopers.idleMainUntil(() -> shadowOf(list).peekNextStartedActivity() != null, WAIT);
        assertEquals(seller, Screens.follow(list, MessagesActivity.class).getIntent().getIntExtra("contact_id", 0));
        assertOrdered("Wax fabric");
    }

    @Test
    public void signedOutOrderFromACardOpensTheLoginDialog() throws Exception {
        int anonymous = api.call("create_new_user_", "locale", "en", "user_country_id", "1").getJSONObject(0).getInt("id");
        // Opened with a null login, so the list starts signed out.
        ViewListActivityNew list = api.openList(anonymous, 1, "Cameroon", null, true);
        RecyclerView cards = list.findViewById(R.id.horiz_product_recycler_view);
        Loopers.idleMainUntil(() -> cards.getChildCount() > 0, WAIT);
        cards.getChildAt(0).findViewById(R.id.order_product).performClick();
        // The return value is unused; the call only waits for a visible sign-in form.
        loginDialog();
        assertTrue(api.server.messages.isEmpty());
    }
    @Test
    public void opensASharedProductFromItsLinkAndCountsTheClick() throws Exception {
        // Opened from the link that the seller's share produced, with the buyer as viewer.
        SharedProductContentActivity shared = openSharedProduct(buyer, "buyer@example.org");
        String shown = Screens.describe(shared);
        for (String t : new String[]{"6 yards of cotton wax", "5000 (0%) XAF", "Wax Shop", "Head wrap"})
            assertTrue(t + " in " + shown, shown.contains(t));
        // Opening the link once leaves the product's nb_seen at exactly 1.
        assertEquals(1, product("Wax fabric").getInt("nb_seen"));
    }

    @Test
    public void ordersASharedProduct() throws Exception {
        SharedProductContentActivity shared = openSharedProduct(buyer, "buyer@example.org");
        shared.findViewById(R.id.layout_buy).performClick();
        // Waits for the order to go through the server and the chat to start.
        Loopers.idleMainUntil(() -> shadowOf(shared).peekNextStartedActivity() != null, WAIT);
        assertEquals(seller, Screens.follow(shared, MessagesActivity.class).getIntent().getIntExtra("contact_id", 0));
        assertOrdered("Wax fabric");
    }

    @Test
    public void signedOutOrderOfASharedProductOpensTheLoginDialog() throws Exception {
        int anonymous = api.call("create_new_user_", "locale", "en", "user_country_id", "1").getJSONObject(0).getInt("id");
        SharedProductContentActivity shared = openSharedProduct(anonymous, null);
        shared.findViewById(R.id.layout_buy).performClick();
        Dialog login = loginDialog();
        ((EditText) login.findViewById(R.id.email)).setText("buyer@example.org");
        ((EditText) login.findViewById(R.id.password)).setText("password2");
        login.findViewById(R.id.sign_in_button).performClick();
        // After sign-in the shared screen finishes itself.
        Loopers.idleMainUntil(shared::isFinishing, WAIT);
        // The next screen it starts carries the same link data, so the product reopens for the now
        // signed-in user.
        assertEquals(shared.getIntent().getData(), shadowOf(shared).getNextStartedActivity().getData());
        // The buyer's id is now stored in the "user_informations" preferences.
        assertEquals(buyer, shared.getSharedPreferences("user_informations", 0).getInt("user_id", 0));
        // Unlike on the product screen, signing in here does not carry the order on.
        assertTrue(api.server.messages.isEmpty());
    }

    @Test
    public void sharesASharedProductAgainWithTheServersLink() throws Exception {
        SharedProductContentActivity shared = openSharedProduct(buyer, "buyer@example.org");
        JSONObject wax = product("Wax fabric");
        Loopers.idleMainUntil(() -> cached(shared, wax.optString("image").split("/")[0]), WAIT);
        shared.findViewById(R.id.layout_share).performClick();
        Loopers.idleMainUntil(() -> shadowOf(shared).peekNextStartedActivity() != null, WAIT);
        Intent share = shadowOf(shared).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The link ends with the buyer's id padded to nine digits and then the product id: buyer 3
        // and product 7 give "/product/0000000037". The server's link is used, not the one the
        // buyer opened.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/product/" + String.format("%09d", buyer) + wax.getInt("id")));
        // The product is first in the buyer's "shared" list on the server.
        assertEquals(wax.getInt("id"), sharedProducts(buyer).get(0));
    }

    @Test
    public void goesFromASharedProductToItsShopAndToAnotherProduct() throws Exception {
        SharedProductContentActivity shared = openSharedProduct(buyer, "buyer@example.org");
        shared.findViewById(R.id.go_to_shop).performClick();
        // The shop opens through its host, like a tap on go_to_shop on the product screen.
        OnlineShopDetailsActivity shop = Screens.follow(Screens.follow(shared, OnlineShopDetails.class), OnlineShopDetailsActivity.class);
        Loopers.idleMainUntil(() -> "Wax Shop".contentEquals(text(shop, R.id.shop_name)), WAIT);
        // Still read from the shared screen, which keeps its other-product rows after the shop has
        // opened.
        ViewGroup others = shared.findViewById(R.id.others_products);
        for (int i = 0; i < others.getChildCount(); i++)
            if (Screens.texts(others.getChildAt(i)).contains("Head wrap")) others.getChildAt(i).performClick();
        // The click starts a ProductDetails host from the shared screen, and that host starts the
        // product screen.
        ProductDetailsActivity other = Screens.follow(Screens.follow(shared, ProductDetails.class), ProductDetailsActivity.class);
        assertEquals("Head wrap", text(other, R.id.product_name).toString());
    }
    @Test
    public void aProductLinkOfAnotherShapeOrNoneClosesTheScreen() throws Exception {
        api.openList(buyer, 1, "Cameroon", "buyer@example.org", true);
        // Two intents that must each close the screen at once: a product URL without the
        // nine-digit prefix, and an intent with no data.
        for (Intent intent : new Intent[]{new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/product/" + product("Wax fabric").getInt("id"))), new Intent()})
            assertTrue(Robolectric.buildActivity(SharedProductContentActivity.class, intent).setup().get().isFinishing());
    }

    /** The seller shares the first product; the link it got opens in the app for the given user. */
    private SharedProductContentActivity openSharedProduct(int userId, String login) throws Exception {
        // The seller asks the server for the link, so the link names the seller as sharer whoever
        // opens it later.
        String link = api.put("get_link_to_share_", "id_post", String.valueOf(product("Wax fabric").getInt("id")), "id_user", String.valueOf(seller))
                .getJSONObject(0).getString("link_to_share");
        // The list is opened for the viewer before the link screen, as in the other link tests.
        api.openList(userId, 1, "Cameroon", login, true);
        SharedProductContentActivity shared = Robolectric.buildActivity(SharedProductContentActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // Ready when the product's name has loaded and both of the shop's products are listed
        // under it.
        Loopers.idleMainUntil(() -> "Wax fabric".contentEquals(text(shared, R.id.product_name))
                && ((ViewGroup) shared.findViewById(R.id.others_products)).getChildCount() == 2, WAIT);
        return shared;
    }

    private java.util.List<?> sharedProducts(int userId) {
        return (java.util.List<?>) user(userId).get("shared");
    }

    /** A product as the main list's products tab reads it from the stand-in. */
    private JSONObject product(String name) throws Exception {
        // The same user_id "0" and start_id "0" query as used for the shops list, reading the
        // first page.
        org.json.JSONArray all = api.call("load_online_products_list_", "user_id", "0", "country", "Cameroon", "start_id", "0");
        for (int i = 0; i < all.length(); i++) if (name.equals(all.getJSONObject(i).getString("name"))) return all.getJSONObject(i);
        // A missing product fails the test with its name as the message.
        throw new AssertionError(name);
    }

    /** The picture is on the phone, where the share button looks for it: in the app's files or the download directory. */
    private static boolean cached(Activity a, String image) {
        // The image counts as cached in either place, under the same name plus ".jpg".
        return a.getFileStreamPath(image + ".jpg").exists() || new File(AppConfig.DOWNLOAD_DIR_PATH, image + ".jpg").exists();
    }

    private java.util.Map<String, Object> user(int id) {
        // Compares the stored id to the boxed int with equals, so it matches only ids stored as
        // Integer. get() throws when no user has that id.
        return api.server.users.stream().filter(u -> u.get("id").equals(id)).findFirst().get();
    }

    @Test
    public void commentsOnAShopAndItsOwnerIsToldOf() throws Exception {
        OnlineShopDetailsActivity shop = openShop(buyer, "buyer@example.org");
        // For the buyer, the comment button opens a choice between a public comment and a private
        // discussion.
        shop.findViewById(R.id.comment).performClick();
        Screens.latestDialog().findViewById(R.id.public_comment).performClick();
        OnlineShopCommentsActivity comments = Screens.follow(shop, OnlineShopCommentsActivity.class);
        ((EditText) comments.findViewById(R.id.comment)).setText("Do you ship to Douala?");
        comments.findViewById(R.id.send).performClick();
        Loopers.idleMainUntil(() -> shopComments().length() == 1, WAIT);
        assertEquals("Do you ship to Douala?", shopComments().getJSONObject(0).getString("comment"));
        // The shop's owner now has one notification, in the "#-/-#" joined form the server
        // returns.
        assertEquals("number_of_notification#-/-#1", api.call("access_number_notification_", "user_id", String.valueOf(seller)).getJSONObject(0).getString("notification"));
    }

    @Test
    public void postsAPhotoCommentOnAShop() throws Exception {
        // Opened as the seller. Here the comment tap is followed straight to the comments screen,
        // with no choice dialog clicked.
        OnlineShopDetailsActivity shop = openShop(seller, "seller@example.org");
        shop.findViewById(R.id.comment).performClick();
        OnlineShopCommentsActivity comments = Screens.follow(shop, OnlineShopCommentsActivity.class);
        comments.findViewById(R.id.select_photo).performClick();
        // Screens.pickPhoto answers the photo request of the comments screen.
        Screens.pickPhoto(comments);
        OnlineShopMessageImageActivity composer = Screens.follow(comments, OnlineShopMessageImageActivity.class);
        // The real URL is kept so it can be restored after the failing attempt.
        String link = composer.getSharedPreferences("app_informations", 0).getString("add_online_shop_comment_", "");
        composer.getSharedPreferences("app_informations", 0).edit().putString("add_online_shop_comment_", api.base + "/no_such_call_").commit();
        composer.findViewById(R.id.send).performClick();
        Dialog upload = Screens.latestDialog();
        // The upload dialog shows right after the tap.
        assertTrue(upload.isShowing());
        // The upload dialog must close after the failure.
        Loopers.idleMainUntil(() -> !upload.isShowing(), WAIT);
        // The failed upload stores no comment.
        assertEquals(0, shopComments().length());
        // Restores the real URL so the second send reaches the server.
        composer.getSharedPreferences("app_informations", 0).edit().putString("add_online_shop_comment_", link).commit();
        ((EditText) composer.findViewById(R.id.comment_text)).setText("New arrivals");
        composer.findViewById(R.id.send).performClick();
        // The composer finishes once the upload succeeds.
        Loopers.idleMainUntil(composer::isFinishing, WAIT);
        assertEquals("New arrivals", shopComments().getJSONObject(0).getString("comment"));
        // The stored comment carries a non-empty image name.
        assertTrue(shopComments().getJSONObject(0).getString("image").length() > 0);
    }

    @Test
    public void talksPrivatelyToTheShopsOwner() throws Exception {
        OnlineShopDetailsActivity shop = openShop(buyer, "buyer@example.org");
        shop.findViewById(R.id.comment).performClick();
        // Choosing the private discussion opens the chat with the seller instead of comments.
        Screens.latestDialog().findViewById(R.id.private_discussion).performClick();
        assertEquals(seller, Screens.follow(shop, MessagesActivity.class).getIntent().getIntExtra("contact_id", 0));
    }

    @Test
    public void signsInFromTheShopsLoginDialog() throws Exception {
        int anonymous = api.call("create_new_user_", "locale", "en", "user_country_id", "1").getJSONObject(0).getInt("id");
        OnlineShopDetailsActivity shop = openShop(anonymous, null);
        // A signed-out comment tap brings up the sign-in form.
        shop.findViewById(R.id.comment).performClick();
        Dialog login = loginDialog();
        ((EditText) login.findViewById(R.id.email)).setText("buyer@example.org");
        ((EditText) login.findViewById(R.id.password)).setText("password2");
        login.findViewById(R.id.sign_in_button).performClick();
        // After sign-in the shop screen finishes.
        Loopers.idleMainUntil(shop::isFinishing, WAIT);
        assertEquals(buyer, shop.getSharedPreferences("user_informations", 0).getInt("user_id", 0));
        // The screen it starts next is the shop again, awaited until fully loaded.
        shownWithItsProducts(Screens.follow(shop, OnlineShopDetailsActivity.class));
        // Signing in posts no comment.
        assertEquals(0, shopComments().length());
    }

    @Test
    public void ownerDeletesTheShopAndTheListDropsIt() throws Exception {
        OnlineShopDetailsActivity shop = openShop(seller, "seller@example.org");
        // Only the seller, who owns the shop, sees the edit control that leads to deletion.
        shop.findViewById(R.id.edit_online_shop).performClick();
        // The edit menu's delete item, then the confirmation dialog's positive button.
        Screens.latestDialog().findViewById(R.id.delete).performClick();
        Screens.latestDialog().findViewById(R.id.positive_button).performClick();
        Loopers.idleMainUntil(shop::isFinishing, WAIT);
        // Results are handed back by hand, as Robolectric does not deliver them; this uses the
        // host and list fields that openShop set.
        shadowOf(host).receiveResult(shop.getIntent(), shadowOf(shop).getResultCode(), shadowOf(shop).getResultIntent());
        // The host passes on an "online_shop_deleted" extra to the list.
        assertEquals("online_shop_deleted", shadowOf(host).getResultIntent().getStringExtra("extra"));
        shadowOf(list).receiveResult(host.getIntent(), shadowOf(host).getResultCode(), shadowOf(host).getResultIntent());
        RecyclerView rows = list.findViewById(R.id.online_shop_recycler_view);
        // The list's adapter empties once it has the host's result.
        Loopers.idleMainUntil(() -> rows.getAdapter().getItemCount() == 0, WAIT);
        // The shop is gone from the server's list too.
        assertEquals(0, api.call("load_online_shops_list_", "user_id", "0", "country", "Cameroon", "start_id", "0").length());
    }
    private org.json.JSONArray shopComments() {
        try {
            return api.call("access_online_shop_comments_", "id", String.valueOf(shopId), "start_id", "0");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The first product's row of the products tab, tapped, through ProductDetails up to the product and the shop's products shown. */
    private ProductDetailsActivity openProduct(int userId, String login) throws Exception {
        ViewListActivityNew list = api.openList(userId, 1, "Cameroon", login, true);
        // Switches the list to its products tab.
        list.findViewById(R.id.see_products).performClick();
        RecyclerView rows = list.findViewById(R.id.online_product_recycler_view);
        // Waits until both seeded products have rows.
        Loopers.idleMainUntil(() -> rows.getChildCount() == 2, WAIT);
        // Row order is not assumed; the index of the "Wax fabric" row is picked.
        int first = Screens.texts(rows.getChildAt(0)).contains("Wax fabric") ? 0 : 1;
        rows.getChildAt(first).performClick();
        ProductDetails host = Screens.follow(list, ProductDetails.class);
        ProductDetailsActivity product = Screens.follow(host, ProductDetailsActivity.class);
        // Done once both of the shop's products are listed under the product.
        Loopers.idleMainUntil(() -> ((ViewGroup) product.findViewById(R.id.others_products)).getChildCount() == 2, WAIT);
        return product;
    }

    /** The login-request dialog, its sign-in form shown (a timeout dialog that an earlier test's screen raises late may lie on top). */
    private static Dialog loginDialog() throws InterruptedException {
        // A one-element array, because the wait lambda cannot assign a local variable.
        Dialog[] login = new Dialog[1];
        Loopers.idleMainUntil(() -> {
            // Scans every dialog shown so far and keeps the last one that is showing a visible
            // sign-in form.
            for (Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
                if (d.isShowing() && d.findViewById(R.id.sign_in_form) != null && d.findViewById(R.id.sign_in_form).getVisibility() == View.VISIBLE) login[0] = d;
            return login[0] != null;
        }, WAIT);
        return login[0];
    }

    /** The buyer's order reached the seller as a message naming the product. */
    private void assertOrdered(String productName) {
        // Exactly one message, so an order sent twice also fails.
        assertEquals(1, api.server.messages.size());
        java.util.Map<String, Object> order = api.server.messages.get(0);
        // Sent by the buyer to the seller, with the product's name inside the message text.
        assertEquals(buyer, order.get("sender_id"));
        assertEquals(seller, order.get("contact_id"));
        assertTrue(String.valueOf(order.get("message")).contains(productName));
    }

    /** The shop's row on the main list, tapped, through OnlineShopDetails up to the shop and its products shown. */
    private OnlineShopDetailsActivity openShop(int userId, String login) throws Exception {
        // Kept in the field so the deletion test can pass results back to the list.
        list = api.openList(userId, 1, "Cameroon", login, true);
        list.findViewById(R.id.see_online_shops).performClick();
        RecyclerView rows = list.findViewById(R.id.online_shop_recycler_view);
        // Taps the first row; only one shop is seeded.
        Loopers.idleMainUntil(() -> rows.getChildCount() > 0, WAIT);
        rows.getChildAt(0).performClick();
        host = Screens.follow(list, OnlineShopDetails.class);
        return shownWithItsProducts(Screens.follow(host, OnlineShopDetailsActivity.class));
    }

    /** Waits for the shop screen's last load, its products, so that no request of it is left running after the test. */
    private static OnlineShopDetailsActivity shownWithItsProducts(OnlineShopDetailsActivity shop) throws InterruptedException {
        RecyclerView products = shop.findViewById(R.id.product_recycler_view);
        // Both the name and the two product rows must be shown before the screen is returned.
        Loopers.idleMainUntil(() -> "Wax Shop".contentEquals(text(shop, R.id.shop_name)) && products.getChildCount() == 2, WAIT);
        return shop;
    }

}
