package app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import gallatro.mihome.R;

import java.util.ArrayList;

/**
 * Adapter for image slides in pairing tutorial
 *
 */
public class ImageCarouselAdapter extends RecyclerView.Adapter<ImageCarouselAdapter.ImageViewHolder> {
    private ArrayList<Drawable> drawables = new ArrayList<>();
    private Context context;

    public ImageCarouselAdapter(ArrayList<Drawable> drawables, Context context) {
        this.drawables = drawables;
        this.context = context;

    }

    /**
     * drawables must not be empty, or the modulo divides by zero.
     */
    private Drawable getDrawableAt(int position) {
        // simulate infinite list
        position = position % drawables.size();
        return drawables.get(position);
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_pairingitem, parent, false);
        // viewType is the drawable's index, so it maps back to the same image. It must be a
        // BitmapDrawable, and context an Activity.
        BitmapDrawable bitmapDrawable = ((BitmapDrawable) getDrawableAt(viewType));
        int height = bitmapDrawable.getBitmap().getHeight();
        int width = bitmapDrawable.getBitmap().getWidth();

        // Get window dimensions
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int dp = dm.widthPixels / 3;

        // Set height of image dynamically
        view.getLayoutParams().height = dp;
        // Height is a third of the screen width, and width follows the bitmap's aspect ratio,
        // capped at 4:3. On a 1080 px screen a 1000x500 bitmap is capped at 480 wide.
        view.getLayoutParams().width = Math.min((int) (((float) width / height) * dp), (int) (dp * 1.3333333333333333));

        return new ImageViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per drawable, so a recycled holder keeps the size computed for its image.
        return position % drawables.size();
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        holder.image.setImageDrawable(getDrawableAt(position));
    }

    @Override
    public int getItemCount() {
        // A large fixed count lets the carousel keep scrolling while positions wrap round the
        // drawables.
        return 10000;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        public ImageViewHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.deviceImage);
        }
    }

}
