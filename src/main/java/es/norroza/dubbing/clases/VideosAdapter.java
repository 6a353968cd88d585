/*
 * Supplies list rows for a list of Videos, each showing a remotely loaded thumbnail, the video's
 * name and its category.
 */
package es.norroza.dubbing.clases;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import es.norroza.dubbing.R;

import it.sephiroth.android.library.picasso.Picasso;

import java.util.List;

public class VideosAdapter extends BaseAdapter{

    private List<Videos> videos;

    /**
     * The list is kept by reference, so later changes to it show only after notifyDataSetChanged.
     */
    public VideosAdapter(List<Videos> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call.
        View v = View.inflate(parent.getContext(), R.layout.view_videos, null);

        ImageView imagen = (ImageView) v.findViewById(R.id.thumb);
        TextView t = (TextView) v.findViewById(R.id.titulo);
        TextView s = (TextView) v.findViewById(R.id.subtitulo);

        // Picasso loads the image asynchronously into the ImageView, from a URL built from the
        // video's id plus ".jpg".
        Picasso.with(parent.getContext()).load("https://res.cloudinary.com/your-cloud-name/video/upload/t_media_lib_thumb/v1434706470/" +videos.get(position).getId()+ ".jpg").into(imagen);

        t.setText(videos.get(position).getNombre());
        s.setText(videos.get(position).getCategoria());

        return v;
    }
}
