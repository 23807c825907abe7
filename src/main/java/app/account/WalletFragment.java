/*
 * Shows the user's wallet: on activity creation it posts the user id to a wallet URL read from app
 * preferences and shows the returned fund and withdrawn totals. It then pages in the user's shared
 * products ten at a time into a two-column grid as the list is scrolled to its end. Every request
 * starts a watchdog thread. If no response arrives within timeoutMillis, the watchdog clears the
 * request flags and shows a timeout dialog through a Handler; response callbacks stop it by
 * setting responseReceived and interrupting it. onCreateView must run first, since it loads the
 * preferences and locale and binds the views that onActivityCreated wires up. Tapping withdraw
 * asks for the stored password before opening the withdrawal screen with the current fund, and
 * tapping a product opens its detail screen.
 */
package app.account;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import belvitra.localizer.R;
import belvitra.localizer.activities.DashboardActivity;
import belvitra.localizer.activities.ProductDetails;
import belvitra.localizer.activities.WithdrawnActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapters.SharedProductAdapter;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;
import models.SharedProduct;
import app.util.GridSpacingDecoration;
import app.util.ItemClickSupport;
import app.util.NetworkChecker;
import app.util.NetworkRequests;
import app.util.PasswordHash;

public class WalletFragment extends Fragment {

    private Button withdrawButton;
    /**
     * Backing list shared with the adapter and the item click handler; loadSharedProducts appends
     * to it, and clears it only when startId is 0.
     */
    private List<SharedProduct> products;
    private RecyclerView sharedProductRecycler;
    private SharedProductAdapter adapter;
    private TextView balanceText, totalWithdrawnText, shareNowText;
    private SharedPreferences appPrefs, userPrefs;
    public NetworkRequests httpClient;
    /**
     * Locale code from app preferences, sent with each product page request and used in
     * onCreateView to pick English or French resources.
     */
    private String locale = "";
    private NetworkChecker notifier;
    /**
     * Watchdog limit in milliseconds; createTimeoutThread turns it into 120000 / 20 = 6000 sleeps
     * of 20 ms, about two minutes.
     */
    private int timeoutMillis = 120000;
    private Thread timeoutThread;
    /**
     * Set only by the timeout handler; callbacks that see it true skip their own cleanup because
     * the handler already cleared the request flags.
     */
    private boolean timedOut = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment, so the
     * watchdog's message is handled there and may touch views.
     */
    private Handler timeoutHandler = new Handler() {
        public void handleMessage(Message msg) {
            timedOut = true;
            requestRunning = false;
            loadingMore = false;
            sharedProductLoading.setVisibility(View.GONE);
            moreProductsLoading.setVisibility(View.GONE);
            showTimeoutDialog();
        }
    };
    private LinearLayout noSharedLayout,  sharedProductLayout;
    private ProgressBar sharedProductLoading, moreProductsLoading;
    private int userId = 0;
    /**
     * Offset of the next page; it advances by 10 after each full page and stays 0 until the first
     * one, which tells onSuccess to clear the list.
     */
    private int startId = 0;
    private boolean loadingMore = false;
    /**
     * Becomes true once a page returns a count that is zero or not divisible by 10; the scroll
     * listener then stops requesting pages.
     */
    private boolean allProductsLoaded = false;
    /**
     * Balance from the wallet response, compared against 1000 by the withdraw button and passed to
     * WithdrawnActivity.
     */
    private int fund = 0;
    private int fundWithdrawn = 0;
    /**
     * True while a watchdog is running; it keeps a second request from starting another thread, so
     * overlapping requests share one timer.
     */
    private boolean requestRunning = false;
    /**
     * Volatile because the watchdog thread polls it while the callbacks write it from another
     * thread.
     */
    private volatile boolean responseReceived = false;

    /**
     * A Thread can be started only once, so a fresh watchdog is built for each request;
     * responseReceived is cleared before start so the new thread does not see the previous
     * request's true value and exit at once.
     */
    private void startTimeoutTimer() {
        if (!requestRunning) {
            createTimeoutThread();
            responseReceived = false;
            timeoutThread.start();
            requestRunning = true;
            timedOut = false;
        }
    }

    /**
     * The click handler reads the tapped SharedProduct from products by adapter position and
     * forwards all its fields except the click count to openProductDetails.
     */
    private void setupItemClick(RecyclerView recyclerView, int layout) {
        ItemClickSupport.attach(recyclerView, layout)
                .setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView recyclerView, int position, View v) {
                        final int id = products.get(position).getId();
                        final int onlineShopId = products.get(position).getOnlineShopId();
                        final String onlineShopName = products.get(position).getOnlineShopName();
                        final String onlineShopImage = products.get(position).getOnlineShopImage();
                        final String name = products.get(position).getName();
                        final String description = products.get(position).getDescription();
                        final String image = products.get(position).getImageName();
                        final String oldPrice = products.get(position).getOldPrice();
                        final String newPrice = products.get(position).getNewPrice();
                        final String currency = products.get(position).getCurrency();
                        final String telephone = products.get(position).getTelephone();
                        final String email = products.get(position).getEmail();
                        final String webSite = products.get(position).getWebSite();
                        final int authorId = products.get(position).getAuthorId();
                        final String authorName = products.get(position).getAuthorName();
                        final String authorPhoto = products.get(position).getAuthorPhoto();

                        openProductDetails(id, onlineShopId, onlineShopName, onlineShopImage, name, description, image, oldPrice, newPrice,
                                currency, telephone, email, webSite, authorId, authorName, authorPhoto);
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Marking the response as received makes the watchdog loop stop sleeping and exit without
        // posting the timeout message to a fragment being destroyed.
        if (requestRunning) {
            timeoutThread.interrupt();
            requestRunning = false;
            responseReceived = true;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(getString(R.string.my_wallet));

        notifier = new NetworkChecker(getActivity());
        httpClient = new NetworkRequests();
        createTimeoutThread();

        // The fragment must be created with an arguments bundle; a missing user_id key yields 0.
        // This id keys the paged product requests.
        userId = getArguments().getInt("user_id");

        withdrawButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Withdrawal needs a balance of at least 1000: a fund of 1000 opens the password
                // check, while 999 shows the non-cancelable notice instead.
                if (fund >= 1000) {
                    showPasswordDialog();
                } else {
                    View layout = getLayoutInflater().inflate(R.layout.withdrawn_impossible_dialog, null);
                    Button okButton = layout.findViewById(R.id.positive_button);

                    final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
                    dialog.setContentView(layout);
                    dialog.setCancelable(false);
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    dialog.show();

                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        });

        products = new ArrayList<>();
        // The adapter holds the same list instance, so later changes to products only need
        // notifyDataSetChanged.
        adapter = new SharedProductAdapter(getActivity(), products);
        int spanCount = 2;
        sharedProductRecycler.addItemDecoration(new GridSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.length2), spanCount));
        sharedProductRecycler.setLayoutManager(new GridLayoutManager(getActivity(), spanCount));
        sharedProductRecycler.setAdapter(adapter);
        sharedProductRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView,
                           int dx, int dy) {

                // canScrollVertically(1) is false once the grid cannot scroll further down;
                // loadingMore keeps repeated scroll events from firing duplicate page requests
                // while one is in flight.
                if (!recyclerView.canScrollVertically(1) && !allProductsLoaded && !loadingMore) {
                    loadingMore = true;
                    moreProductsLoading.setVisibility(View.VISIBLE);
                    loadSharedProducts();
                }

                super.onScrolled(recyclerView, dx, dy);
            }
        });
        sharedProductRecycler.setNestedScrollingEnabled(true);
        setupItemClick(sharedProductRecycler, R.layout.grid_viewlist_online_product_item);

        // Blocks the screen until the wallet call returns; outside touches are ignored, but a back
        // press cancels it and leaves the screen through onBackPressed.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().onBackPressed();
            }
        });

        // The wallet request sends the user id stored in user preferences, defaulting to 0; the
        // URL comes from app preferences, and an absent value gives an empty URL.
        RequestParams params = new RequestParams();
        params.put("user_id", userPrefs.getInt("user_id", 0));
        // Started before posting so the watchdog covers the whole request.
        startTimeoutTimer();
        NetworkRequests.postData(120000, appPrefs.getString(getString(R.string.get_wallet_), ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // Only a request the watchdog has not already expired releases the timer here; the
                // progress dialog is dismissed and the error toast shown in both cases.
                if (!timedOut) {
                    timeoutThread.interrupt();
                    requestRunning = false;
                    responseReceived = true;
                }
                progressDialog.dismiss();
                Toast.makeText(WalletFragment.this.getActivity(), WalletFragment.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {
                // JSON error bodies are turned into text, or null, and handled by the string
                // overload, so both failure paths share the same cleanup.
                onFailure(statusCode, headers, res == null ? null : res.toString(), t);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // Late responses after a timeout are dropped, because the timeout dialog has
                // already been shown.
                if (timedOut)
                    return;

                timeoutThread.interrupt();
                requestRunning = false;
                responseReceived = true;

                // If the dashboard has moved to another screen, the timer is still stopped but the
                // results are not applied.
                if (!DashboardActivity.currentScreen.equals("my_wallet"))
                    return;

                progressDialog.dismiss();

                try {
                    // Only the first array element is read; an empty array throws JSONException
                    // and lands in the error toast, and fund keeps its previous value.
                    JSONObject object = response.getJSONObject(0);
                    fund = object.getInt("fund");
                    fundWithdrawn = object.getInt("fund_withdrawn");

                    balanceText.setText(fund + " Frs");
                    // The localized string carries a tw placeholder, so a withdrawn total of 250
                    // yields that text with tw replaced by 250 Frs.
                    totalWithdrawnText.setText(WalletFragment.this.getString(R.string.total_withdrawn).replace("tw", fundWithdrawn + " Frs"));

                    // Products are fetched only after the wallet succeeds, chaining the two
                    // requests; requestRunning was just cleared, so this call starts a new
                    // watchdog.
                    loadSharedProducts();

                } catch (JSONException e) {
                    Toast.makeText(WalletFragment.this.getActivity(), WalletFragment.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

            }
        });

        shareNowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    public void createTimeoutThread() {
        // Waits in 20 ms steps; if no response arrived by then, the handler shows the timeout dialog
        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 6000 passes at the default timeout. Once responseReceived is true, each
                // remaining pass skips the sleep, so the loop finishes almost at once; interrupt
                // only cuts a current sleep short.
                int max = timeoutMillis / 20;

                for (int i = 0; i < max; i++) {
                    if (!responseReceived) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {

                        }
                    }
                }

                // Checked again after the loop, so a response arriving during the final sleep
                // suppresses the timeout.
                if (!responseReceived) {
                    Message msg = new Message();
                    timeoutHandler.sendMessage(msg);
                }
            }
        });
    }

    public void loadSharedProducts() {
        // Shown for every page, including the first; the footer spinner moreProductsLoading is
        // turned on by the scroll listener instead.
        sharedProductLoading.setVisibility(View.VISIBLE);

        RequestParams params = new RequestParams();
        params.put("user_id", userId);
        String urlRequest = appPrefs.getString(getString(R.string.load_shared_products_), "");
        params.put("locale", locale);
        // start_id asks the server for the page after the items already shown; 0 requests the
        // first page.
        params.put("start_id", startId);
        startTimeoutTimer();

        NetworkRequests.postData(120000, urlRequest, params, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                if (!timedOut) {
                    timeoutThread.interrupt();
                    requestRunning = false;
                    responseReceived = true;
                }
                // Clears both spinners and loadingMore, so a later scroll to the bottom can
                // request the same page again, since startId is unchanged.
                sharedProductLoading.setVisibility(View.GONE);
                moreProductsLoading.setVisibility(View.GONE);
                loadingMore = false;
                Toast.makeText(WalletFragment.this.getActivity(), WalletFragment.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {
                onFailure(statusCode, headers, res == null ? null : res.toString(), t);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                if (timedOut)
                    return;
                timeoutThread.interrupt();
                requestRunning = false;
                responseReceived = true;

                if (!DashboardActivity.currentScreen.equals("my_wallet"))
                    return;

                sharedProductLoading.setVisibility(View.GONE);
                moreProductsLoading.setVisibility(View.GONE);

                // A first page replaces any earlier list contents and returns the grid to the top;
                // later pages append.
                if (startId == 0) {
                    sharedProductRecycler.scrollToPosition(0);
                    products.clear();
                }

                try {
                    // Any missing key throws JSONException, and the items parsed before it stay in
                    // the list.
                    for (int i = 0; i < response.length(); i++) {

                        JSONObject product = response.getJSONObject(i);

                        int id = product.getInt("id");
                        int onlineShopId = product.getInt("id_of_online_shop_adder");
                        String onlineShopName = product.getString("online_shop_name");
                        String onlineShopImage = product.getString("online_shop_image");
                        String oldPrice = product.getString("old_price");
                        String newPrice = product.getString("new_price");
                        String currency = product.getString("currency");
                        String name = product.getString("name");
                        String description = product.getString("description");
                        String image = product.getString("image");
                        String telephone = product.getString("telephone");
                        String email = product.getString("email");
                        String webSite = product.getString("web_site");
                        int authorId = product.getInt("author_id");
                        String authorName = product.getString("author_name");
                        String authorPhoto = product.getString("author_photo");
                        int numberOfClick = product.getInt("nb_click");

                        SharedProduct p = new SharedProduct(id, onlineShopId, onlineShopName, onlineShopImage, name, description, image,
                                oldPrice, newPrice, currency, telephone, email, webSite, authorId, authorName, authorPhoto, numberOfClick);

                        products.add(p);
                    }

                    adapter.notifyDataSetChanged();
                    sharedProductLoading.setVisibility(View.GONE);
                    loadingMore = false;

                    // Counts the whole list, not this page, so an empty later page keeps the grid
                    // visible.
                    if(adapter.getItemCount() == 0) {
                        noSharedLayout.setVisibility(View.VISIBLE);
                        sharedProductLayout.setVisibility(View.GONE);
                    } else {
                        sharedProductLayout.setVisibility(View.VISIBLE);
                        noSharedLayout.setVisibility(View.GONE);
                    }

                } catch (JSONException ex) {
                    adapter.notifyDataSetChanged();
                    loadingMore = false;
                    Toast.makeText(WalletFragment.this.getActivity(), WalletFragment.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                // Paging works in steps of 10: a response of 10 moves startId from 0 to 10, while
                // 7 or 0 items mark the end. This step runs even after a parse error.
                if (response.length() == 0 || response.length() > 0 && response.length() % 10 != 0) {
                    allProductsLoaded = true;
                } else if (response.length() > 0 && response.length() % 10 == 0) {
                    startId = startId + 10;
                }
            }
        });
    }

    /**
     * The entered text, trimmed, is checked against the stored user_password value with
     * PasswordHash.matches; only a match dismisses the dialog and opens WithdrawnActivity with the
     * current fund.
     */
    public void showPasswordDialog() {
        LayoutInflater li = getActivity().getLayoutInflater();
        View layout = li.inflate(R.layout.password_verification, null);
        final EditText passwordText = layout.findViewById(R.id.password);
        TextView okButton = layout.findViewById(R.id.ok_button);
        TextView cancelButton = layout.findViewById(R.id.cancel_button);
        final ProgressBar loading = layout.findViewById(R.id.loading);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(layout);
        dialog.setCancelable(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String password = userPrefs.getString("user_password", "");
                final String passwordTxt = passwordText.getText().toString().trim();

                // An empty or whitespace-only entry gets an inline error without any check; a
                // failed check also leaves the dialog open for another attempt.
                if (passwordTxt.trim().equals("")) {
                    passwordText.setError(getString(R.string.error_empty_password));
                } else {
                    if (PasswordHash.matches(passwordTxt, password)) {
                        dialog.dismiss();
                        Intent intent = new Intent(getActivity(), WithdrawnActivity.class);
                        intent.putExtra("fund", fund);
                        startActivity(intent);
                    } else {
                        passwordText.setError(getString(R.string.error_wrong_password));
                    }
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Copies each field into a named extra and starts ProductDetails with request code 0.
     */
    public void openProductDetails(int id,
                                   int onlineShopId,
                                   String onlineShopName,
                                   String onlineShopImage,
                                   String name,
                                   String description,
                                   String image,
                                   String oldPrice,
                                   String newPrice,
                                   String currency,
                                   String telephone,
                                   String email,
                                   String webSite,
                                   int authorId,
                                   String authorName,
                                   String authorPhoto) {

        Intent intent = new Intent(getActivity(), ProductDetails.class);
        intent.putExtra("id", id);
        intent.putExtra("online_shop_id", onlineShopId);
        intent.putExtra("online_shop_name", onlineShopName);
        intent.putExtra("online_shop_image", onlineShopImage);
        intent.putExtra("product_name", name);
        intent.putExtra("product_description", description);
        intent.putExtra("product_image", image);
        intent.putExtra("old_price", oldPrice);
        intent.putExtra("new_price", newPrice);
        intent.putExtra("currency", currency);
        intent.putExtra("telephone", telephone);
        intent.putExtra("email", email);
        intent.putExtra("web_site", webSite);
        intent.putExtra("author_id", authorId);
        intent.putExtra("author_name", authorName);
        intent.putExtra("author_photo", authorPhoto);

        startActivityForResult(intent, 0);
    }

    public void showTimeoutDialog() {
        // The watchdog message can arrive after the fragment is detached, when there is no
        // activity to build a dialog on.
        if (getActivity() == null) {
            return;
        }
        LayoutInflater li = getActivity().getLayoutInflater();
        View layout = li.inflate(R.layout.timeout_dialog, null);
        TextView okButton = layout.findViewById(R.id.positive_button);

        final Dialog dialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appPrefs = getActivity().getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        userPrefs = getActivity().getSharedPreferences("user_informations", Context.MODE_PRIVATE);

        // Only en and fr change the resource configuration; any other value, including the empty
        // default, keeps the current one.
        locale = appPrefs.getString("locale", "");
        Configuration configuration = new Configuration();

        switch (locale) {
            case "en":
                configuration.locale = Locale.ENGLISH;
                getResources().updateConfiguration(configuration, null);
                break;
            case "fr":
                configuration.locale = Locale.FRENCH;
                getResources().updateConfiguration(configuration, null);
                break;
        }

        // Runs before onActivityCreated, so these views and the preferences exist when the
        // listeners and the adapter are attached there.
        View view = inflater.inflate(R.layout.fragment_wallet, container, false);
        withdrawButton = view.findViewById(R.id.withdraw);
        balanceText = view.findViewById(R.id.balance);
        totalWithdrawnText = view.findViewById(R.id.total_wd);
        noSharedLayout = view.findViewById(R.id.no_shared_layout);
        shareNowText = view.findViewById(R.id.share_now);
        sharedProductLayout = view.findViewById(R.id.shared_product_layout);
        sharedProductLoading = view.findViewById(R.id.shared_product_loading);
        sharedProductRecycler = view.findViewById(R.id.shared_product_recycler_view);
        moreProductsLoading = view.findViewById(R.id.more_shared_product_loading);

        return view;
    }
}
