package it.zenleza.aslmilano1;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video at the URL given to newInstance, with the standard media controls.
 */
public class VideoFragment extends Fragment {
    /**
     * This is the argument key under which newInstance stores the URL.
     */
    private static final String ARG_PARAM1 = "param1";

    private String mUrl;
    private VideoView videoView;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param url Address of the video to play.
     * @return A new instance of fragment VideoFragment.
     */
    public static VideoFragment newInstance(String url) {
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, url);
        // Keeping the URL in the arguments rather than a field lets it survive the system
        // recreating the fragment.
        fragment.setArguments(args);
        return fragment;
    }

    public VideoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUrl = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View cView = inflater.inflate(R.layout.fragment_video, container, false);
        videoView = (VideoView) cView.findViewById(R.id.videoView);
        MediaController mc = new MediaController(getActivity());
        // Anchoring the controls to the video places them over it.
        mc.setAnchorView(videoView);
        videoView.setMediaController(mc);
        videoView.setVideoURI(Uri.parse(mUrl));
        // Playback starts as soon as the view is built, so it starts again whenever the view is
        // recreated.
        videoView.start();
        return cView;
    }

    @Override
    public void onDestroyView() {
        // Playback stops before the view goes. videoView is always set here, because onCreateView
        // runs before onDestroyView.
        videoView.stopPlayback();
        super.onDestroyView();
    }
}
