/*
 * Binds a shared list of Song objects to song_item rows, showing each one's title, duration and
 * favorite icon. Every bind and every row tap hands the whole list to AppStorage. The favorite
 * button flips the song's flag and icon and adds it to or removes it from the stored favorites. A
 * row tap passes the adapter position to the listener from setOnItemClickListener, which must be
 * set before any row is tapped because it is called without a check.
 */
package com.solbevia.turki.Music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solbevia.turki.R;
import com.solbevia.turki.Utils.AppStorage;

import java.util.ArrayList;

public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {

    private Context context;
    /**
     * Held by reference, not copied: the fragment passes its own list, so flag changes made here
     * land on the same Song objects it holds.
     */
    private ArrayList<Song> songs;
    private OnItemClickListener mListener;

    public SongAdapter(Context context, ArrayList<Song> songs) {
        this.context = context;
        this.songs = songs;

    }

    public interface OnItemClickListener{
        void itemClicked(int pos);
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        mListener = listener;
    }


    @NonNull
    @Override
    public SongViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because the RecyclerView attaches rows itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.song_item, parent, false);
        return new SongViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SongViewHolder holder, int position) {
        // This Song is captured by the click listener below, so each rebind replaces the listener
        // with one tied to the row's new song.
        Song s = songs.get(position);

        // Runs on every bind, so favorite changes made by clicks reach the stored list at the next
        // bind or row tap.
        new AppStorage(context).storeCurrentAudioList(songs);

        // The icon comes from favoriteImageId, not from isFavorite, which is why the click handler
        // updates both.
        holder.buttonFavorite.setImageResource(s.getFavoriteImageId());
        holder.song_title.setText(s.getSongName());
        holder.song_duration.setText(s.getSongDuration());


        // Flips isFavorite on this row's song and swaps the icon, in the view and in the song so
        // that a later bind shows it too. Removal is keyed by audioId, while adding passes the
        // whole song.
        holder.buttonFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                if (s.isFavorite()) {
                    // v is the button itself, and findViewById checks the view's own id first, so
                    // this returns the same button.
                    ImageView on_favorite = v.findViewById(R.id.favorite_add);
                    on_favorite.setImageResource(R.mipmap.ic_favorite_border);
                    s.setFavorite(false);
                    s.setFavoriteImageId(R.mipmap.ic_favorite_border);
                    new AppStorage(context).removeFavorite(s.getAudioId());
                } else {
                    ImageView on_favorite = v.findViewById(R.id.favorite_add);
                    on_favorite.setImageResource(R.mipmap.ic_favorite_filled);
                    s.setFavorite(true);
                    s.setFavoriteImageId(R.mipmap.ic_favorite_filled);

                    new AppStorage(context).addToFavorite(s);

                }
            }
        });



    }



    @Override
    public int getItemCount() {
        return songs.size();
    }

    public class SongViewHolder extends RecyclerView.ViewHolder{


        TextView song_title, song_duration;
        ImageView buttonFavorite, singerPhoto;


        public SongViewHolder(@NonNull View itemView) {
            super(itemView);

            song_duration = itemView.findViewById(R.id.text_duration);
            song_title = itemView.findViewById(R.id.titleid);
            buttonFavorite = itemView.findViewById(R.id.favorite_add);
            singerPhoto = itemView.findViewById(R.id.singerphoto);


            itemView.setOnClickListener( new View.OnClickListener(){

                @Override
                public void onClick(View view) {

                    new AppStorage(context).storeCurrentAudioList(songs);
                    // This may be RecyclerView.NO_POSITION (-1) while the row is being removed; it
                    // is passed on unchanged.
                    int pos = getAdapterPosition();
                    mListener.itemClicked(pos);

                }
            });

        }


    }

}
