/*
 * Binds Product objects into list rows for a RecyclerView, with the grid adapter's price styling
 * and image lookup plus a description line and a per-row menu button. ProductListHolder makes
 * itself the touch handler of each row's panel and menu button and forwards every event to the
 * listener given to the constructor. Both views carry the row position as their content
 * description. menuVisible decides whether binding reveals the menu button, and showMenu only sets
 * that flag.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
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
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * List of products with an optional per-row menu button. Row touches go to the supplied
 * View.OnTouchListener.
 */
public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ProductListHolder>{
    private Context context;
    private List<Product> products;
    /**
     * Once true, every bind makes the menu button visible; this adapter never sets it back to
     * gone.
     */
    private boolean menuVisible;
    private SharedPreferences preferences;


    /**
     * This strong reference keeps the listener reachable while the adapter is alive, since the
     * holders keep it only through a WeakReference.
     */
    private View.OnTouchListener touchListener;
    private ImageUtils imageLoader;

    public ProductListAdapter(Context context, List<Product> products, boolean menuVisible, View.OnTouchListener touchListener){
        this.context=context;
        this.products=products;
        this.menuVisible=menuVisible;
        this.preferences=context.getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        this.touchListener=touchListener;
        // One loader is created per adapter and shared by every bind.
        this.imageLoader=new ImageUtils(this.context);
    }


    @Override
    public int getItemCount() {
        return this.products.size();
    }


    @Override
    public void onBindViewHolder(ProductListHolder holder, int i) {
        Product product=this.products.get(i);
        // The position is stored as text on the two views whose touches are forwarded, so it
        // travels with the view handed to the listener.
        holder.panel.setContentDescription(""+i);
        holder.menuButton.setContentDescription(""+i);
        // A blank name hides the name line. The description is always set, even when it is empty.
        if(!product.getName().trim().equals("")){
            holder.nameText.setText(product.getName());
            holder.nameText.setVisibility(View.VISIBLE);
        }else{
            holder.nameText.setVisibility(View.GONE);
        }

        holder.descriptionText.setText(product.getDescription());

        String oldPrice=product.getOldPrice();
        String newPrice=product.getNewPrice()+" "+product.getCurrency();
        SpannableString SSnewPrice=new SpannableString(newPrice);
        // Needs "(" and ")" in the price text. The span covers "(" through ")", for example "5
        // (x)" greys indices 2 to 4. Without both brackets in order no span is set.
        int openIndex=newPrice.indexOf("(");
        int closeIndex=newPrice.indexOf(")");
        if(openIndex>=0 && closeIndex>openIndex){
            SSnewPrice.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.context,R.color.colorGris2)),openIndex,closeIndex+1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Set as SPANNABLE so the cast to Spannable works; an empty old price hides the view so a
        // reused row does not keep the previous value.
        if(!oldPrice.toString().equals("")){
            holder.oldPriceText.setVisibility(View.VISIBLE);
            holder.oldPriceText.setText(oldPrice,TextView.BufferType.SPANNABLE);
            Spannable spannOldPrice=(Spannable)holder.oldPriceText.getText();

            spannOldPrice.setSpan(new StrikethroughSpan(), 0, oldPrice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannOldPrice.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.context,R.color.colorGris2)),0, oldPrice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }else{
            holder.oldPriceText.setVisibility(View.GONE);
        }

        holder.newPriceText.setText(SSnewPrice);


        // The grey placeholder is shown until the new image arrives, so a reused row does not
        // flash the previous product's picture.
        holder.productImage.setImageResource(R.color.colorGris);



        // A "/"-separated field shows the name count and loads only the first name. For example,
        // "p/q" shows 2 and loads p.jpg.
        if(product.getImage().contains("/")){
            String[] medias=product.getImage().split("/");
            int image_number=medias.length;
            holder.imageNumberText.setVisibility(View.VISIBLE);
            holder.imageNumberText.setText(""+image_number);
            // Checks the internal files directory first, then AppConfig.DOWNLOAD_DIR_PATH, and
            // only then loads from the network through loadImageWithFallback.
            if(!(this.context.getFileStreamPath(medias[0]+".jpg").exists())){
                //load downloaded image
                if(!(new File(AppConfig.DOWNLOAD_DIR_PATH,medias[0]+".jpg").exists())){
                    //load online image
                    this.imageLoader.loadImageWithFallback(this.preferences.getString(this.context.getString(R.string.get_image_product_), "") + medias[0] + ".jpg", holder.productImage);
                }else{
                    //load downloaded image
                    this.imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + medias[0] + ".jpg",holder.productImage);
                }
            }else{
                //load internal image
                this.imageLoader.loadImage("file://"+this.context.getFileStreamPath(medias[0]+".jpg").getPath(),holder.productImage);
            }
        }else{
            holder.imageNumberText.setVisibility(View.GONE);
            if(!(this.context.getFileStreamPath(product.getImage()+".jpg").exists())){
                //load downloaded image
                if(!(new File(AppConfig.DOWNLOAD_DIR_PATH,product.getImage()+".jpg").exists())){
                    //load online image
                    this.imageLoader.loadImageWithFallback(this.preferences.getString(this.context.getString(R.string.get_image_product_), "") + product.getImage() + ".jpg", holder.productImage);
                }else{
                    //load downloaded image
                    this.imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + product.getImage() + ".jpg",holder.productImage);
                }
            }else{
                //load internal image
                this.imageLoader.loadImage("file://"+this.context.getFileStreamPath(product.getImage()+".jpg").getPath(),holder.productImage);
            }
        }


        // Only reveals the button. Rows bound while menuVisible is false keep the visibility given
        // by the layout or by an earlier bind.
        if(this.menuVisible){
            holder.menuButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public ProductListHolder onCreateViewHolder(ViewGroup viewGroup, int view_type) {
        View v=LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.online_shop_product_item,viewGroup,false);
        // Every holder receives the adapter's listener, so all rows forward touches to the same
        // object.
        return new ProductListHolder(v,this.touchListener);
    }

    public class ProductListHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {
        /**
         * A weak reference, so the holder alone does not keep the outer listener alive.
         */
        private WeakReference<View.OnTouchListener> touchListenerRef;


        public ImageView productImage;
        public TextView imageNumberText;
        public TextView nameText;
        public TextView descriptionText;
        public TextView oldPriceText;
        public TextView newPriceText;
        public ImageButton menuButton;
        public LinearLayout panel;

        public ProductListHolder(View view,View.OnTouchListener touchListener){
            super(view);


            touchListenerRef = new WeakReference<>(touchListener);

            this.productImage=view.findViewById(R.id.product_image);
            this.imageNumberText=view.findViewById(R.id.image_number);
            this.nameText=view.findViewById(R.id.product_name);
            this.descriptionText=view.findViewById(R.id.product_description);
            this.oldPriceText=view.findViewById(R.id.product_old_price);
            this.newPriceText=view.findViewById(R.id.product_new_price);
            this.menuButton=view.findViewById(R.id.menu_product);
            this.panel=view.findViewById(R.id.panel);

            // The holder is the touch handler for both views and relays to the outer listener.
            this.panel.setOnTouchListener(this);
            this.menuButton.setOnTouchListener(this);
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Forwards the event and returns true whatever the outer listener returns. The touch
            // is therefore always consumed here, and the views' own click handling does not run.
            touchListenerRef.get().onTouch(view,motionEvent);

            return true;
        }


    }




    /**
     * Only changes the flag. Rows already on screen pick it up on their next bind, because no
     * notify call is made here.
     */
    public void showMenu() {
        this.menuVisible=true;
    }
}
