package callbacks;

import com.garrolix.media.MediaInfo;
import com.garrolix.vcompress.entity.Format;

import java.util.List;

/**
 * View side of MediaPresenter: results of probing files and loading the stored formats.
 */
public interface MediaCallback {

    void onMediaInfoLoaded(MediaInfo mediaInfo);

    void onMediaInfosLoaded(List<MediaInfo> mediaInfos);

    void onFormatsLoaded(List<Format> formats);

    void showProgressDialog();

    void hideProgressDialog();
}
