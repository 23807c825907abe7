/*
 * Shows a grid of SharedProduct entries from the grid_viewlist_shared_product_item layout, each
 * showing a click count and the first of its images. onCreateViewHolder inflates a cell and its
 * holder caches three views. onBindViewHolder writes the count text, resets the image to a grey
 * placeholder and resolves the image file. The lookup goes to internal storage first, then the
 * download directory, then a remote product address built from a stored preference. When the image
 * name lists several images, a badge shows how many there are.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import models.SharedProduct;
import app.util.AppConfig;
import app.util.ImageUtils;
import belvitra.localizer.R;

import java.io.File;
import java.util.List;

public class SharedProductAdapter extends RecyclerView.Adapter<SharedProductAdapter.SharedProductViewHolder> {

    private Context context;
    /**
     * Stored as passed in; the item count and each bind read from this same list.
     */
    private List<SharedProduct> sharedProducts;
    private SharedPreferences preferences;
    /**
     * One image loader per adapter, shared by all rows it binds.
     */
    private ImageUtils imageLoader;

    public SharedProductAdapter(Context context, List<SharedProduct> sharedProducts) {
        this.context = context;
        this.sharedProducts = sharedProducts;
        this.preferences = context.getSharedPreferences("app_informations", Context.MODE_PRIVATE);
        this.imageLoader = new ImageUtils(context);
    }

    @NonNull
    @Override
    public SharedProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View pv =  LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_viewlist_shared_product_item, parent, false);

        return new SharedProductViewHolder(pv);
    }

    @Override
    public int getItemCount() {
        return sharedProducts.size();
    }

    @Override
    public void onBindViewHolder(SharedProductViewHolder holder,int position) {

        SharedProduct product = sharedProducts.get(position);


        // The count is turned into text by string concatenation and given a fixed suffix, so 4
        // becomes "4 Clic(s)".
        holder.clickCountView.setText(""+product.getClickCount()+" Clic(s)");



        // Resetting to the grey colour first stops a recycled cell from showing the previous
        // product's picture until the new image arrives.
        holder.imageView.setImageResource(R.color.colorGris);

        // Image lookup: internal storage first, then the download directory, else the remote address
        if(product.getImageName().contains("/")){

            // The name "x/y" splits into two entries, so the badge reads 2 and only "x.jpg" is
            // looked up. An image name without "/" takes the single-image branch below.
            String[] images = product.getImageName().split("/");

            int imagesLength = images.length;

            holder.imageNumber.setVisibility(View.VISIBLE);

            holder.imageNumber.setText("" + imagesLength);

            if(context.getFileStreamPath(images[0] + ".jpg").exists()){

                imageLoader.loadImage("file://" + context.getFileStreamPath(images[0] + ".jpg").getPath(), holder.imageView);

            }else{
                if(new File(AppConfig.DOWNLOAD_DIR_PATH, images[0] + ".jpg").exists()){

                    imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + images[0] + ".jpg", holder.imageView);

                }else{
                    // When neither local copy exists, the request goes to the preference-stored
                    // product base (default "") followed by the first name and ".jpg".
                    imageLoader.loadImageWithFallback(preferences.getString(context.getString(R.string.get_image_product_), "") + images[0] + ".jpg", holder.imageView);
                }

            }



        }else{

            // The badge is hidden for single images. Setting it explicitly matters because a
            // recycled cell may still show a count from a multi-image product.
            holder.imageNumber.setVisibility(View.GONE);

            if (context.getFileStreamPath(product.getImageName() + ".jpg").exists()) {

                imageLoader.loadImage("file://" + context.getFileStreamPath(product.getImageName() + ".jpg").getPath(), holder.imageView);

            } else {
                if(new File(AppConfig.DOWNLOAD_DIR_PATH, product.getImageName() + ".jpg").exists()){

                    imageLoader.loadImage("file://" + AppConfig.DOWNLOAD_DIR_PATH + product.getImageName() + ".jpg", holder.imageView);

                }else{
                    // The whole image name is appended here, because the single-image case has no
                    // "/" to split on.
                    imageLoader.loadImageWithFallback(preferences.getString(context.getString(R.string.get_image_product_), "") + product.getImageName() + ".jpg", holder.imageView);
                }

            }

        }

    }


    /**
     * Inner holder binding the image, the image-count badge and the click-count views once per
     * inflated cell.
     */
    public class SharedProductViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public TextView imageNumber;
        public TextView clickCountView;

        public SharedProductViewHolder(View view) {
            super(view);

            imageView = view.findViewById(R.id.product_image);

            imageNumber = view.findViewById(R.id.image_number);

            clickCountView = view.findViewById(R.id.number_click);
        }

    }

}
