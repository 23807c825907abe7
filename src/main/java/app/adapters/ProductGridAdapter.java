/*
 * Binds a list of Product objects into grid cells for a RecyclerView. onCreateViewHolder inflates
 * a cell, and ProductGridHolder looks up its views once. onBindViewHolder then fills in the name
 * (falling back to the description), the country, a struck-through grey old price and a new price
 * with its currency, greying any bracketed part. The first product image is loaded through
 * ImageUtils from app-internal storage, else from AppConfig.DOWNLOAD_DIR_PATH, else from a URL
 * whose prefix is read from the "app_informations" preferences.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import belvitra.localizer.R;

import app.util.AppConfig;
import app.util.ImageUtils;

import models.Product;

import java.io.File;
import java.util.List;

public class ProductGridAdapter extends RecyclerView.Adapter<ProductGridAdapter.ProductGridHolder>{

    private Context context;
    private List<Product> products;
    private SharedPreferences preferences;
    private ImageUtils imageLoader;

    public ProductGridAdapter(Context context, List<Product> products){
        this.context=context;
        this.products=products;
        // Opened once here; the grid reads only the image URL prefix from it, stored under the key
        // held in R.string.get_image_product_.
        this.preferences=context.getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        this.imageLoader=new ImageUtils(context);
    }


    @Override
    public int getItemCount() {
        return this.products.size();
    }


    @Override
    public void onBindViewHolder(ProductGridAdapter.ProductGridHolder holder, int i) {
        Product product=this.products.get(i);
        String name=product.getName();
        String description=product.getDescription();
        String oldPrice=product.getOldPrice();
        // The currency is appended after a space, so any bracketed text inside the price or
        // currency can be greyed as one span.
        String newPrice=product.getNewPrice()+" "+product.getCurrency();
        SpannableString SSnewPrice=new SpannableString(newPrice);
        // The span runs from "(" through ")" inclusive, for example "5 (x)" greys indices 2 to 4.
        // Without both brackets in order no span is set.
        if(newPrice.indexOf("(")>=0 && newPrice.indexOf(")")>newPrice.indexOf("(")){
            SSnewPrice.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.context,R.color.colorGris2)),newPrice.indexOf("("),newPrice.indexOf(")")+1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The old price is set as SPANNABLE so getText can be cast to Spannable, and both the
        // strikethrough and the grey colour cover the whole string. An empty old price hides the
        // view, so a reused holder does not keep the previous product's value.
        if(!oldPrice.toString().equals("")){
            holder.oldPriceText.setVisibility(View.VISIBLE);
            holder.oldPriceText.setText(oldPrice, TextView.BufferType.SPANNABLE);
            Spannable spannOldPrice = (Spannable) holder.oldPriceText.getText();

            spannOldPrice.setSpan(new StrikethroughSpan(), 0, oldPrice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannOldPrice.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.context,R.color.colorGris2)),0, oldPrice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }else{
            holder.oldPriceText.setVisibility(View.GONE);
        }

        // A name that is empty or only whitespace is replaced by the description.
        if(name.trim().equals("")){
            holder.nameText.setText(description);
        }else{
            holder.nameText.setText(name);
        }
        holder.newPriceText.setText(SSnewPrice);


        // Resets the cell to the grey placeholder before any load starts, so a reused cell does
        // not show the previous product's picture while the new one loads.
        holder.productImage.setImageResource(R.color.colorGris);

        //set country name
        holder.countryText.setText(product.getCountry());



        // The image field holds one or more names separated by "/"; only the first is drawn and
        // the badge counts all of them. For example, "a/b/c" shows 3 and loads a.jpg, while "a/"
        // splits to just "a" because trailing empty strings are dropped, so the badge shows 1.
        if(product.getImage().contains("/")){
            String[] medias=product.getImage().split("/");
            int image_number=medias.length;
            holder.imageNumberLayout.setVisibility(View.VISIBLE);
            holder.imageCountText.setText(""+image_number);
            // Lookup order is the internal files directory, then AppConfig.DOWNLOAD_DIR_PATH, then
            // the network through loadImageWithFallback. The single-image branch below repeats the
            // same order with the whole field as the name.
            if(this.context.getFileStreamPath(medias[0]+".jpg").exists()){
                this.imageLoader.loadImage("file://"+this.context.getFileStreamPath(medias[0]+".jpg").getPath(),holder.productImage);
            }else{
                //load downloaded image
                if(!(new File(AppConfig.DOWNLOAD_DIR_PATH,medias[0]+".jpg").exists())){
                    //load online image
                    this.imageLoader.loadImageWithFallback(this.preferences.getString(this.context.getString(R.string.get_image_product_), "") + medias[0] + ".jpg", holder.productImage);
                }else{
                    //load downloaded image
                    this.imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + medias[0] + ".jpg",holder.productImage);
                }
            }
        }else{
            // Without "/" the field is a single name, so the count badge is hidden.
            holder.imageNumberLayout.setVisibility(View.GONE);
            if(this.context.getFileStreamPath(product.getImage()+".jpg").exists()){
                this.imageLoader.loadImage("file://"+this.context.getFileStreamPath(product.getImage()+".jpg").getPath(),holder.productImage);
            }else{
                //load downloaded image
                if(!(new File(AppConfig.DOWNLOAD_DIR_PATH,product.getImage()+".jpg").exists())){
                    //load online image
                    this.imageLoader.loadImageWithFallback(this.preferences.getString(this.context.getString(R.string.get_image_product_), "") + product.getImage() + ".jpg", holder.productImage);
                }else{
                    //load downloaded image
                    this.imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + product.getImage() + ".jpg",holder.productImage);
                }
            }
        }

    }

    @Override
    public ProductGridAdapter.ProductGridHolder onCreateViewHolder(ViewGroup viewGroup, int view_type) {
        // Inflated against the parent without being attached, because RecyclerView attaches the
        // view itself.
        View v=LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_viewlist_online_product_item,viewGroup,false);
        return new ProductGridAdapter.ProductGridHolder(v);
    }

    /**
     * Looks up every view of a cell once, when the holder is created, so each bind only sets
     * content.
     */
    public class ProductGridHolder extends RecyclerView.ViewHolder{

        public ImageView productImage;
        public LinearLayout imageNumberLayout;
        public TextView countryText;
        public TextView imageCountText;
        public TextView nameText;
        public TextView oldPriceText;
        public TextView newPriceText;

        public ProductGridHolder(View view){
            super(view);

            this.productImage=view.findViewById(R.id.product_image);
            this.imageNumberLayout=view.findViewById(R.id.image_number_layout);
            this.countryText=view.findViewById(R.id.country);
            this.imageCountText=view.findViewById(R.id.image_number);
            this.nameText=view.findViewById(R.id.product_name);
            this.oldPriceText=view.findViewById(R.id.product_old_price);
            this.newPriceText=view.findViewById(R.id.product_new_price);
        }


    }
}
