/*
 * Binds Product records to horizontal list rows that show a title, country, price line, optional
 * old price, the first of one or more images, and an order button. onBindViewHolder greys the
 * parenthesised part of the price and strikes through the old price using spans. It looks for the
 * first image in app-private storage, then AppConfig.DOWNLOAD_DIR_PATH, then at a remote address
 * from preferences. A click on the order button sends a broadcast with action "order_product"
 * carrying the product id and author fields, so the ordering itself is done by whichever receiver
 * registers for that action.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import models.Product;
import app.util.AppConfig;
import app.util.ImageUtils;

import belvitra.localizer.R;

import java.io.File;
import java.util.List;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductHolder> {

    private Context context;
    /**
     * Kept by reference and read on each bind; the caller must notify the adapter after changing
     * it.
     */
    private List<Product> items;

    private ImageUtils imageLoader;
    /**
     * Preferences file "app_informations", read for the prefix of remote product image addresses.
     */
    private SharedPreferences prefs;

    public ProductAdapter(Context context, List<Product> items) {
        this.context = context;
        this.items = items;
        this.prefs = context.getSharedPreferences("app_informations",Context.MODE_PRIVATE);
        this.imageLoader = new ImageUtils(context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ProductHolder holder, int position) {
        // Holders are recycled, so each view's visibility and content is set on every branch
        // below.
        final Product current_product = items.get(position);

        String name = current_product.getName();
        String description = current_product.getDescription();
        String old_price = current_product.getOldPrice();
        // The price line is the new price, a space and the currency, for example "12 EUR (HT)".
        String new_price_background = current_product.getNewPrice() + " " + current_product.getCurrency();

        // The part in parentheses is shown greyed out
        Spannable spn = new SpannableString(new_price_background);
        // The span is set only when the text contains "(" before ")": indexOf returns -1 when
        // either is missing, and setSpan rejects a negative or reversed range.
        int open_index = new_price_background.indexOf("(");
        int close_index = new_price_background.indexOf(")");
        if (open_index >= 0 && close_index > open_index) {
            // For "12 EUR (HT)" open is 7 and close is 10. The end is close + 1 = 11 because
            // setSpan's end is exclusive, so ")" is greyed too. Only the first "(" and first ")"
            // count.
            spn.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorGris2)), open_index, close_index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // An empty old price hides the view, which also clears an old price left from a recycled
        // row; unlike the name check, whitespace is not trimmed here.
        if (!old_price.toString().equals("")) {
            holder.oldPrice.setVisibility(View.VISIBLE);
            // BufferType.SPANNABLE makes the TextView hold a Spannable, which lets the cast below
            // succeed and lets spans be added to the shown text in place.
            holder.oldPrice.setText(old_price, TextView.BufferType.SPANNABLE);
            Spannable spannable = (Spannable) holder.oldPrice.getText();
            // The strikethrough and the grey colour both cover the whole old price, from 0 to its
            // length.
            spannable.setSpan(
                    new StrikethroughSpan(),
                    0,
                    old_price.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            spannable.setSpan(
                    new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorGris2)),
                    0,
                    old_price.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        } else {
            holder.oldPrice.setVisibility(View.GONE);
        }

        // A blank or whitespace-only name shows the description as the title instead.
        if (name.trim().equals("")) {
            holder.productName.setText(description);
        } else {
            holder.productName.setText(name);
        }
        holder.newPrice.setText(spn);
        // The grey placeholder hides the previous product's image while the new one loads.
        holder.productImage.setImageResource(R.color.colorGris);
        holder.countryText.setText(current_product.getCountry());

        // Several images are separated by "/"; the first one is shown with the count
        if (current_product.getImage().contains("/")) {
            // "a/b/c" splits into three names; the count shows 3 and only "a" is loaded. A
            // trailing "/" adds nothing to the count, because split drops trailing empty strings.
            String[] allImage = current_product.getImage().split("/");

            int number_of_image = allImage.length;

            holder.imageNumberLayout.setVisibility(View.VISIBLE);
            // Appending "" turns the count into text, because setText with an int would look it up
            // as a string resource id.
            holder.imageNumber.setText(number_of_image + "");

            File myExternalFile = null;
            if (!context.getFileStreamPath(allImage[0] + ".jpg").exists()) {
                myExternalFile = new File(AppConfig.DOWNLOAD_DIR_PATH, allImage[0] + ".jpg");

                if (!myExternalFile.exists()) {
                    // Neither local file exists, so the address is the preference value under
                    // get_image_product_ plus the first name and ".jpg".
                    imageLoader.loadImageWithFallback(prefs.getString(context.getString(R.string.get_image_product_), "") + allImage[0] + ".jpg", holder.productImage);
                } else {
                    imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + allImage[0] + ".jpg", holder.productImage);
                }
            } else {
                imageLoader.loadImage("file://" + context.getFileStreamPath(allImage[0] + ".jpg").getPath(), holder.productImage);
            }
        } else {
            // For a single image the whole image field is the file name, and the count badge is
            // hidden.
            holder.imageNumberLayout.setVisibility(View.GONE);
            File myExternalFile = null;
            if (!context.getFileStreamPath(current_product.getImage() + ".jpg").exists()) {
                myExternalFile = new File(AppConfig.DOWNLOAD_DIR_PATH, current_product.getImage() + ".jpg");

                if (!myExternalFile.exists()) {
                    imageLoader.loadImageWithFallback(prefs.getString(context.getString(R.string.get_image_product_), "") + current_product.getImage() + ".jpg", holder.productImage);
                } else {
                    imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + current_product.getImage() + ".jpg", holder.productImage);
                }
            } else {
                imageLoader.loadImage("file://" + context.getFileStreamPath(current_product.getImage() + ".jpg").getPath(), holder.productImage);
            }
        }

        // The listener is replaced on every bind, so a recycled holder orders the product now
        // bound to it, not an earlier one.
        holder.orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent has no target component, so it reaches only receivers registered for
                // "order_product". The author's name goes under "contact_avatar".
                Intent intent = new Intent();
                intent.putExtra("contact_id", current_product.getAuthorId());
                intent.putExtra("contact_photo", current_product.getAuthorPhoto());
                intent.putExtra("contact_avatar", current_product.getAuthorName());
                intent.putExtra("id", current_product.getId());
                intent.setAction("order_product");
                context.sendBroadcast(intent);
            }
        });

    }

    @Override
    public ProductHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView attaches the inflated row itself, hence attachToRoot is false.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.horiz_viewlist_product_item, parent, false);
        return new ProductHolder(view);
    }


    public class ProductHolder extends RecyclerView.ViewHolder {

        public TextView countryText, productName, oldPrice, newPrice, imageNumber;
        public ImageView productImage;
        /**
         * orderButton is a LinearLayout used as the click target, and imageNumberLayout wraps the
         * image count.
         */
        public LinearLayout orderButton, imageNumberLayout;

        public ProductHolder(View itemView) {
            super(itemView);

            countryText = itemView.findViewById(R.id.country);
            productImage = itemView.findViewById(R.id.product_image);
            imageNumberLayout = itemView.findViewById(R.id.image_number_layout);
            imageNumber = itemView.findViewById(R.id.image_number);
            productName = itemView.findViewById(R.id.product_name);
            oldPrice = itemView.findViewById(R.id.product_old_price);
            newPrice = itemView.findViewById(R.id.product_new_price);
            orderButton = itemView.findViewById(R.id.order_product);
        }
    }

}
