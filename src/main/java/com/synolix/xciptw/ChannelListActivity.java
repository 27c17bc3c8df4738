package com.synolix.xciptw;

import android.app.Activity;

// Placeholder: written whole by the issue that owns this screen.
public class ChannelListActivity extends Activity {
    public static android.widget.AbsListView listView;
    public static final String keyName = "name", keyTitle = "title", keyStreamIcon = "stream_icon", keyStreamId = "stream_id",
            keyDirectSource = "direct_source", keyArchiveDuration = "tv_archive_duration", keyContainerExtension = "container_extension",
            keySeriesName = "name", keyCover = "cover", keySeriesId = "series_id", keyPlot = "plot", keyCast = "cast", keyGenre = "genre",
            keyDirector = "director", keyReleaseDate = "releaseDate", keyRating = "rating", keyYoutubeTrailer = "youtube_trailer";
}
