/*
 * Shows a list of Product objects as RecyclerView rows built from the online_shop_product_item
 * layout. onCreateViewHolder inflates a row, and ProductViewHolder looks up its six views once.
 * onBindViewHolder then fills those views for each position: it hides a blank name, greys the
 * bracketed part of the new price, strikes through the old price or hides it, and loads the first
 * product image from local storage or a remote address. The constructor stores the list reference,
 * and getItemCount reads its size on every call.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import models.Product;
import app.util.AppConfig;
import app.util.ImageUtils;
import belvitra.localizer.R;

import java.io.File;
import java.util.List;

public class ProductAdapter2 extends RecyclerView.Adapter<ProductAdapter2.ProductViewHolder> {

    /**
     * Kept for use at bind time: colours, string resources and internal-storage file lookups all
     * go through it.
     */
    private Context context;
    private List<Product> products;
    /**
     * Opened once in the constructor and read on every bind to get the base address for remote
     * product images.
     */
    private SharedPreferences preferences;
    private ImageUtils imageLoader;

    public ProductAdapter2(Context context, List<Product> products) {
        this.context = context;
        this.products = products;
        this.preferences = context.getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        this.imageLoader = new ImageUtils(context);
    }

    @NonNull
    @Override
    public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row's layout params are resolved.
        View pv =  LayoutInflater.from(parent.getContext()).inflate(R.layout.online_shop_product_item, parent, false);

        return new ProductViewHolder(pv);
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder,int position) {

        Product product = products.get(position);


        // A name that is empty after trimming hides the view, so "  " gives GONE. Otherwise
        // VISIBLE is set explicitly, because a recycled holder may still be GONE from an earlier
        // row.
        if(!product.getName().trim().equals("")){

            holder.nameView.setText(product.getName());
            holder.nameView.setVisibility(View.VISIBLE);

        }else{
            holder.nameView.setVisibility(View.GONE);
        }



        // The description is set without any blank check, so an empty description leaves an empty
        // but visible view.
        holder.descriptionView.setText(product.getDescription());

        String oldPrice = product.getOldPrice();


        // The span is set only when the joined text contains "(" and a later ")". For
        // price "10" and suffix "(x)" the text is "10 (x)". The grey span then runs from 3 to 6,
        // covering "(x)", since the exclusive end index is set one past the ")".
        String newpricestring = product.getNewPrice() + " " + product.getCurrency();
        SpannableString spannable = new SpannableString(newpricestring);
        if (newpricestring.indexOf("(") >= 0 && newpricestring.indexOf(")") > newpricestring.indexOf("(")) {
            spannable.setSpan(
                    new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorGris2)),
                    newpricestring.indexOf("("),
                    newpricestring.indexOf(")") + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
        holder.newPriceView.setText(spannable);

        // An empty old price hides its view. The VISIBLE branch resets the view for holders
        // recycled from a row whose old price was hidden.
        if(!oldPrice.toString().equals("")){

            holder.oldPriceView.setVisibility(View.VISIBLE);

            // BufferType.SPANNABLE makes the TextView hold a Spannable, which is what lets the
            // cast on the next line succeed and the spans added to it show.
            holder.oldPriceView.setText(oldPrice, TextView.BufferType.SPANNABLE);
            Spannable span = (Spannable) holder.oldPriceView.getText();

            // Both spans cover the whole text, from 0 to its length. For "15", both characters are
            // struck through and greyed.
            span.setSpan(new StrikethroughSpan(), 0, oldPrice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorGris2)), 0, oldPrice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }else{
            holder.oldPriceView.setVisibility(View.GONE);
        }

        // The grey placeholder is set before the lookup so that a recycled row does not keep
        // showing the previous product's image while the new one loads.
        holder.imageView.setImageResource(R.color.colorGris);

        // Image lookup: internal storage first, then the download directory, else the remote address
        if(product.getImage().contains("/")){

            // Several image names are joined with "/". For "a/b/c", the badge shows 3 and only
            // "a.jpg" is looked up. String.split drops trailing empty entries, so "a/" counts as
            // 1.
            String[] images = product.getImage().split("/");

            int imagesLength = images.length;

            holder.imageNumber.setVisibility(View.VISIBLE);

            holder.imageNumber.setText("" + imagesLength);

            if(context.getFileStreamPath(images[0] + ".jpg").exists()){

                imageLoader.loadImage("file://" + context.getFileStreamPath(images[0] + ".jpg").getPath(), holder.imageView);

            }else{
                if(new File(AppConfig.DOWNLOAD_DIR_PATH, images[0] + ".jpg").exists()){

                    imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + images[0] + ".jpg", holder.imageView);

                }else{
                    // The remote address is the base read from preferences under the key named by
                    // get_image_product_, followed by the name and ".jpg". If that key is unset,
                    // the base is "" and only "name.jpg" is passed.
                    imageLoader.loadImageWithFallback(preferences.getString(context.getString(R.string.get_image_product_), "") + images[0] + ".jpg", holder.imageView);
                }

            }



        }else{

            // A single image hides the count badge. It is set to GONE explicitly so that a
            // recycled multi-image row does not keep its number.
            holder.imageNumber.setVisibility(View.GONE);

            if (context.getFileStreamPath(product.getImage() + ".jpg").exists()) {

                imageLoader.loadImage("file://" + context.getFileStreamPath(product.getImage() + ".jpg").getPath(), holder.imageView);

            } else {
                if(new File(AppConfig.DOWNLOAD_DIR_PATH, product.getImage() + ".jpg").exists()){

                    imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + product.getImage() + ".jpg", holder.imageView);

                }else{
                    imageLoader.loadImageWithFallback(preferences.getString(context.getString(R.string.get_image_product_), "") + product.getImage() + ".jpg", holder.imageView);
                }

            }

        }

    }


    /**
     * Inner (non-static) holder that caches view lookups, so each bind avoids calling findViewById
     * again.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder
    {

        public ImageView imageView;
        public TextView imageNumber;
        public TextView nameView;
        public TextView descriptionView;
        public TextView oldPriceView;
        public TextView newPriceView;

        public ProductViewHolder(View view) {
            super(view);

            imageView = view.findViewById(R.id.product_image);

            imageNumber = view.findViewById(R.id.image_number);

            nameView = view.findViewById(R.id.product_name);

            descriptionView = view.findViewById(R.id.product_description);

            oldPriceView = view.findViewById(R.id.product_old_price);

            newPriceView = view.findViewById(R.id.product_new_price);
        }

    }

}
