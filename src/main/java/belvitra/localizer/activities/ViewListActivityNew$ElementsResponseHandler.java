package belvitra.localizer.activities;

import android.content.SharedPreferences;
import android.widget.Toast;

import belvitra.localizer.R;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import models.Advertisement;
import models.EventItem;
import models.OnlineShopItem;
import models.OpportunityItem;
import models.PlaceItem;
import models.Product;
import models.SmallAd;

/**
 * Handles one combined response for every category. Each JSON object names its kind in
 * category_of_element and is routed to its own list. Keeps the request params, filter, coordinates
 * and autoClick so a retry can repeat the request unchanged.
 */
class ViewListActivityNew$ElementsResponseHandler extends JsonHttpResponseHandler {

    final RequestParams params;

    final String filter;

    final double latitude;

    final double longitude;

    final boolean autoClick;

    final ViewListActivityNew viewList;

    /**
     * Argument order differs from field order: flag comes before the params and the coordinates
     * come last.
     */
    ViewListActivityNew$ElementsResponseHandler(ViewListActivityNew viewListActivityNew, boolean flag, RequestParams requestparams, String s, double d, double d1) {
        super();
        viewList = viewListActivityNew;
        autoClick = flag;
        params = requestparams;
        filter = s;
        latitude = d;
        longitude = d1;
    }

    @Override
    public void onFailure(int i, Header aheader[], String s, Throwable throwable) {
        // Each call shows a short toast (duration 0 is Toast.LENGTH_SHORT) and starts a 4000 ms
        // timer that reissues the same request. Nothing here counts attempts, so repeated failures
        // keep retrying.
        Toast.makeText(viewList, viewList.getString(R.string.please_wait_a_little), 0).show();
        (new ViewListActivityNew$ElementsResponseHandler$ElementsRetryTimer(this, 4000L, 1000L)).start();
    }

    @Override
    public void onSuccess(int i, Header aheader[], JSONArray jsonarray) {
        // A closed activity returns before touching loadingThread or the request flags, so they
        // keep their in-flight values.
        if (viewList.activityClosed)
        {
            return;
        }
        // The flags are reset before the isFinishing check. A finishing activity still records
        // that the request ended, but its views are left alone.
        viewList.loadingThread.interrupt();
        viewList.isRequestInProgress = false;
        viewList.responseReceived = true;
        if (viewList.isFinishing())
        {
            return;
        }
        // isLoading is static, so its value is shared by every instance of the activity.
        ViewListActivityNew.isLoading = true;
        // Lists are cleared first so this response replaces earlier content. The paging tests
        // below therefore count only this response's items.
        viewList.clearAllLists();
        try
        {
            // Objects whose category matches no branch are skipped. A missing key or non-integer
            // value makes getString or getInt throw JSONException. That jumps past all the view
            // and refresh updates below to the empty catch, and items parsed so far stay in the
            // lists.
            for (int index = 0; index < jsonarray.length(); index++)
            {
                JSONObject item = jsonarray.getJSONObject(index);
                // Categories are compared with equals, so the server value must match exactly,
                // including the spelling "advertisment_spot".
                if (item.getString("category_of_element").equals("new_elements"))
                {
                    int newAdvertisings = item.getInt("new_advertisings");
                    int newEvents = item.getInt("new_events");
                    int newPlaces = item.getInt("new_places");
                    int newOpportunities = item.getInt("new_opportunities");
                    int newOnlineShops = item.getInt("new_online_shops");
                    int newProducts = item.getInt("new_products");
                    int newSmallAds = item.getInt("new_small_ads");
                    // For every badge, 0 hides the view (8 is View.GONE) and any other count shows
                    // it (0 is View.VISIBLE).
                    if (newAdvertisings != 0)
                    {
                        viewList.advertisingSpotCounter.setVisibility(0);
                        // This badge uses a strict bound and keeps the real count. For example, 9
                        // shows "9", 10 shows "10+" and 23 shows "23+".
                        if (newAdvertisings < 10)
                        {
                            viewList.advertisingSpotCounter.setText((new StringBuilder()).append("").append(newAdvertisings).toString());
                        } else
                        {
                            viewList.advertisingSpotCounter.setText((new StringBuilder()).append("").append(newAdvertisings).append("+").toString());
                        }
                    } else
                    {
                        viewList.advertisingSpotCounter.setVisibility(8);
                    }
                    if (newEvents != 0)
                    {
                        viewList.advertisingBadge.setVisibility(0);
                        // The other badges cap at ten: 10 shows "10", and 11 or more shows "10+".
                        if (newEvents <= 10)
                        {
                            viewList.advertisingBadge.setText((new StringBuilder()).append("").append(newEvents).toString());
                        } else
                        {
                            viewList.advertisingBadge.setText("10+");
                        }
                    } else
                    {
                        viewList.advertisingBadge.setVisibility(8);
                    }
                    if (newPlaces != 0)
                    {
                        viewList.locationText.setVisibility(0);
                        if (newPlaces <= 10)
                        {
                            viewList.locationText.setText((new StringBuilder()).append("").append(newPlaces).toString());
                        } else
                        {
                            viewList.locationText.setText("10+");
                        }
                    } else
                    {
                        viewList.locationText.setVisibility(8);
                    }
                    if (newOpportunities != 0)
                    {
                        viewList.addressText.setVisibility(0);
                        if (newOpportunities <= 10)
                        {
                            viewList.addressText.setText((new StringBuilder()).append("").append(newOpportunities).toString());
                        } else
                        {
                            viewList.addressText.setText("10+");
                        }
                    } else
                    {
                        viewList.addressText.setVisibility(8);
                    }
                    if (newOnlineShops != 0)
                    {
                        viewList.newOnlineShopsNumber.setVisibility(0);
                        if (newOnlineShops <= 10)
                        {
                            viewList.newOnlineShopsNumber.setText((new StringBuilder()).append("").append(newOnlineShops).toString());
                        } else
                        {
                            viewList.newOnlineShopsNumber.setText("10+");
                        }
                    } else
                    {
                        viewList.newOnlineShopsNumber.setVisibility(8);
                    }
                    if (newProducts != 0)
                    {
                        viewList.newProductsNumber.setVisibility(0);
                        if (newProducts <= 10)
                        {
                            viewList.newProductsNumber.setText((new StringBuilder()).append("").append(newProducts).toString());
                        } else
                        {
                            viewList.newProductsNumber.setText("10+");
                        }
                    } else
                    {
                        viewList.newProductsNumber.setVisibility(8);
                    }
                    // Same cap with the test inverted: 0 hides the view, 10 shows "10" and 11
                    // shows "10+".
                    if (newSmallAds == 0)
                    {
                        viewList.headerTitleText.setVisibility(8);
                    } else
                    {
                        viewList.headerTitleText.setVisibility(0);
                        if (newSmallAds > 10)
                        {
                            viewList.headerTitleText.setText("10+");
                        } else
                        {
                            viewList.headerTitleText.setText((new StringBuilder()).append("").append(newSmallAds).toString());
                        }
                    }
                } else
                if (item.getString("category_of_element").equals("elements_number"))
                {
                    // Totals are shown in parentheses, so 7 events become "(7)".
                    int eventNumber = item.getInt("event_number");
                    int placeNumber = item.getInt("place_number");
                    int opportunityNumber = item.getInt("opportunity_number");
                    int onlineShopNumber = item.getInt("online_shop_number");
                    int talvaTecNumber = item.getInt("small_ad_number");
                    viewList.dateText.setText((new StringBuilder()).append("(").append(eventNumber).append(")").toString());
                    viewList.categoryText.setText((new StringBuilder()).append("(").append(placeNumber).append(")").toString());
                    viewList.descriptionText.setText((new StringBuilder()).append("(").append(opportunityNumber).append(")").toString());
                    viewList.onlineShopNumberView.setText((new StringBuilder()).append("(").append(onlineShopNumber).append(")").toString());
                    viewList.headerSubtitleText.setText((new StringBuilder()).append("(").append(talvaTecNumber).append(")").toString());
                } else
                if (item.getString("category_of_element").equals("advertisment_spot"))
                {
                    String adder = item.getString("adder");
                    String country = item.getString("country");
                    int id = item.getInt("id");
                    String name = item.getString("name");
                    String type = item.getString("type");
                    String mainMedia = item.getString("main_media");
                    String videoThumbnail = item.getString("video_thumbnail");
                    String advertText = item.getString("advert_text");
                    int idOfPlaceAdder = item.getInt("id_of_place_adder");
                    String mapIcon = item.getString("map_icon");
                    int nbSeen = item.getInt("nb_seen");
                    String alreadySeen = item.getString("already_seen");
                    // categoryNames gets one tag per parsed item, in response order, across all
                    // categories.
                    viewList.categoryNames.add("advertisment_spot");
                    Advertisement advertisement = new Advertisement(adder, country, id, name, type, mainMedia, videoThumbnail, advertText, idOfPlaceAdder, mapIcon, nbSeen, alreadySeen);
                    viewList.advertisingSpots.add(advertisement);
                } else
                if (item.getString("category_of_element").equals("event"))
                {
                    int id = item.getInt("id");
                    String country = item.getString("country");
                    String name = item.getString("name");
                    String type = item.getString("type");
                    String mainMedia = item.getString("main_media");
                    String videoThumbnail = item.getString("video_thumbnail");
                    String startDate = item.getString("start_date");
                    String alreadySeen = item.getString("already_seen");
                    viewList.categoryNames.add("event");
                    // The raw start_date is passed through formatEventDate. Only the formatted
                    // value is stored in the item.
                    EventItem eventItem = new EventItem(id, country, viewList.formatEventDate(startDate), type, name, mainMedia, videoThumbnail, alreadySeen);
                    viewList.commentItems.add(eventItem);
                } else
                if (item.getString("category_of_element").equals("location"))
                {
                    int id = item.getInt("id");
                    String country = item.getString("country");
                    String name = item.getString("name");
                    String type = item.getString("type");
                    String description = item.getString("description");
                    String mainMedia = item.getString("main_media");
                    String videoThumbnail = item.getString("video_thumbnail");
                    String mapIcon = item.getString("map_icon");
                    String alreadySeen = item.getString("already_seen");
                    // A "location" item is tagged "place" and a "small_ad" item "small_ads". Code
                    // reading categoryNames must use these tags, not the server's.
                    viewList.categoryNames.add("place");
                    PlaceItem placeItem = new PlaceItem(id, country, type, name, description, mainMedia, videoThumbnail, mapIcon, alreadySeen);
                    // Location items go into eventItems, and events go into commentItems above.
                    // The list names do not follow the categories they hold.
                    viewList.eventItems.add(placeItem);
                } else
                if (item.getString("category_of_element").equals("opportunity"))
                {
                    int id = item.getInt("id");
                    String country = item.getString("country");
                    String name = item.getString("name");
                    String type = item.getString("type");
                    String description = item.getString("description");
                    String mainMedia = item.getString("main_media");
                    String videoThumbnail = item.getString("video_thumbnail");
                    String mapIcon = item.getString("map_icon");
                    String alreadySeen = item.getString("already_seen");
                    viewList.categoryNames.add("opportunity");
                    OpportunityItem opportunityItem = new OpportunityItem(id, country, type, name, description, mainMedia, videoThumbnail, mapIcon, alreadySeen);
                    viewList.opportunities.add(opportunityItem);
                } else
                if (item.getString("category_of_element").equals("online_shop"))
                {
                    int id = item.getInt("id");
                    String country = item.getString("country");
                    String name = item.getString("name");
                    String type = item.getString("type");
                    String mainMedia = item.getString("main_media");
                    String alreadySeen = item.getString("already_seen");
                    viewList.categoryNames.add("online_shop");
                    OnlineShopItem onlineShopItem = new OnlineShopItem(id, country, type, name, mainMedia, alreadySeen);
                    viewList.onlineShopItems.add(onlineShopItem);
                } else
                if (item.getString("category_of_element").equals("online_shop_product"))
                {
                    int id = item.getInt("id");
                    String country = item.getString("country");
                    int idOfOnlineShopAdder = item.getInt("id_of_online_shop_adder");
                    String onlineShopName = item.getString("online_shop_name");
                    String onlineShopImage = item.getString("online_shop_image");
                    String oldPrice = item.getString("old_price");
                    String newPrice = item.getString("new_price");
                    String currency = item.getString("currency");
                    String name = item.getString("name");
                    String description = item.getString("description");
                    String image = item.getString("image");
                    String telephone = item.getString("telephone");
                    String email = item.getString("email");
                    String webSite = item.getString("web_site");
                    int authorId = item.getInt("author_id");
                    String authorName = item.getString("author_name");
                    String authorPhoto = item.getString("author_photo");
                    String alreadySeen = item.getString("already_seen");
                    viewList.categoryNames.add("online_shop_product");
                    Product product = new Product(id, country, idOfOnlineShopAdder, onlineShopName, onlineShopImage, name, description, image, oldPrice, newPrice, currency, telephone, email, webSite, authorId, authorName, authorPhoto, alreadySeen);
                    viewList.offerItems.add(product);
                } else
                if (item.getString("category_of_element").equals("small_ad"))
                {
                    int id = item.getInt("id");
                    String country = item.getString("country");
                    int authorId = item.getInt("author_id");
                    String authorPhoto = item.getString("author_photo");
                    String authorName = item.getString("author_name");
                    String type = item.getString("type");
                    String description = item.getString("description");
                    String image = item.getString("image");
                    String videoThumbnail = item.getString("video_thumbnail");
                    String telephone = item.getString("telephone");
                    String subscribed = item.getString("subscribed");
                    String alreadySeen = item.getString("already_seen");
                    viewList.categoryNames.add("small_ads");
                    SmallAd talvaTec = new SmallAd(id, country, authorId, authorPhoto, authorName, type, description, telephone, image, videoThumbnail, subscribed, alreadySeen);
                    viewList.advertItems.add(talvaTec);
                }
            }
            // A full page of 50 items means more may follow; otherwise the list is complete
            if (viewList.advertisingSpots.size() != 0 && viewList.advertisingSpots.size() % 50 == 0)
            {
                // For example, 50 spots move advertisementStartId from 0 to 50, while 49 or 0
                // spots set advertisingSpotsEnd instead. Each list below applies the same test
                // with its own counter and flag.
                viewList.advertisementStartId = viewList.advertisementStartId + 50;
            } else
            {
                viewList.advertisingSpotsEnd = true;
            }
            if (viewList.commentItems.size() != 0 && viewList.commentItems.size() % 50 == 0)
            {
                viewList.eventPage = viewList.eventPage + 50;
            } else
            {
                viewList.eventAllLoaded = true;
            }
            if (viewList.eventItems.size() != 0 && viewList.eventItems.size() % 50 == 0)
            {
                viewList.elementsStartId = viewList.elementsStartId + 50;
            } else
            {
                viewList.eventsDone = true;
            }
            if (viewList.opportunities.size() != 0 && viewList.opportunities.size() % 50 == 0)
            {
                viewList.locationPage = viewList.locationPage + 50;
            } else
            {
                viewList.hasMoreOpportunities = true;
            }
            if (viewList.onlineShopItems.size() != 0 && viewList.onlineShopItems.size() % 50 == 0)
            {
                viewList.onlineShopPage = viewList.onlineShopPage + 50;
            } else
            {
                viewList.eventsLoaded = true;
            }
            if (viewList.offerItems.size() != 0 && viewList.offerItems.size() % 50 == 0)
            {
                viewList.advertsOffset = viewList.advertsOffset + 50;
            } else
            {
                viewList.advertsDone = true;
            }
            if (viewList.advertItems.size() != 0 && viewList.advertItems.size() % 50 == 0)
            {
                viewList.messagePage = viewList.messagePage + 50;
            } else
            {
                viewList.hasMoreNotifications = true;
            }
            // Reaching here means every object parsed without an exception.
            viewList.fabAdd.setVisibility(0);
            // When autoClick is false, the advert button is clicked from code and runs its
            // listener as if tapped.
            if (!autoClick)
            {
                viewList.advertButton.performClick();
            }
            viewList.contentLoading = false;
            // These containers are only made visible here, never hidden, so an empty response
            // leaves them as they were.
            if (viewList.advertisingSpots.size() > 0)
            {
                viewList.contentContainer.setVisibility(0);
                viewList.categoryModel.notifyDataSetChanged();
            }
            if (viewList.offerItems.size() > 0)
            {
                viewList.contentLayoutB.setVisibility(0);
                viewList.horizontalProductAdapter.notifyDataSetChanged();
            }
            // For each list, its empty-state view becomes VISIBLE when e() returns 0 after j(),
            // and GONE otherwise.
            viewList.adModel.notifyDataSetChanged();
            if (viewList.adModel.getItemCount() == 0)
            {
                viewList.advertisingSpotEmptyView.setVisibility(0);
            } else
            {
                viewList.advertisingSpotEmptyView.setVisibility(8);
            }
            viewList.eventAdapter.notifyDataSetChanged();
            if (viewList.eventAdapter.getItemCount() == 0)
            {
                viewList.eventEmptyView.setVisibility(0);
            } else
            {
                viewList.eventEmptyView.setVisibility(8);
            }
            viewList.ageModel.notifyDataSetChanged();
            if (viewList.ageModel.getItemCount() == 0)
            {
                viewList.phoneText.setVisibility(0);
            } else
            {
                viewList.phoneText.setVisibility(8);
            }
            viewList.opportunitiesRepository.notifyDataSetChanged();
            if (viewList.opportunitiesRepository.getItemCount() == 0)
            {
                viewList.emailText.setVisibility(0);
            } else
            {
                viewList.emailText.setVisibility(8);
            }
            viewList.conditionModel.notifyDataSetChanged();
            if (viewList.conditionModel.getItemCount() == 0)
            {
                viewList.onlineShopEmptyView.setVisibility(0);
            } else
            {
                viewList.onlineShopEmptyView.setVisibility(8);
            }
            viewList.advertsRepository.notifyDataSetChanged();
            if (viewList.advertsRepository.getItemCount() == 0)
            {
                viewList.emptyStateView.setVisibility(0);
            } else
            {
                viewList.emptyStateView.setVisibility(8);
            }
            viewList.categoriesRepository.notifyDataSetChanged();
            if (viewList.categoriesRepository.getItemCount() == 0)
            {
                viewList.conditionText.setVisibility(0);
            } else
            {
                viewList.conditionText.setVisibility(8);
            }
            // The loading overlays and all seven swipe-refresh spinners are stopped together.
            viewList.elementsLoadingBackground.setVisibility(8);
            viewList.elementsLoading.setVisibility(8);
            viewList.advertisingSpotRefresh.setRefreshing(false);
            viewList.eventRefresh.setRefreshing(false);
            viewList.placeRefresh.setRefreshing(false);
            viewList.opportunityRefresh.setRefreshing(false);
            viewList.onlineShopRefresh.setRefreshing(false);
            viewList.onlineShopSwipeRefresh.setRefreshing(false);
            viewList.refreshLayoutG.setRefreshing(false);
            // launch_state is read from appPreferences while user_login comes from
            // userPreferences. A missing user_login counts as not logged in.
            String launchState = viewList.appPreferences.getString("launch_state", "");
            // On the first launch without a logged-in user, show the login dialog once
            if (viewList.userPreferences.getString("user_login", "").equals("") && !launchState.equals("not_first_launch"))
            {
                // apply() updates the in-memory value at once and writes to disk later, so a later
                // response in this process already sees not_first_launch. If a user is logged in
                // at first launch the flag is never written, so the dialog can still appear once
                // user_login is empty.
                viewList.showLoginDialog();
                SharedPreferences.Editor editor = viewList.appPreferences.edit();
                editor.putString("launch_state", "not_first_launch");
                editor.apply();
            }
        }
        catch (JSONException e)
        {
        }
    }

}
