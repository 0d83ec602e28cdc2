/*
 * Sorts a list of audio beans in place by one key chosen by sortType: 3 compares names, 0 size, 1
 * duration and any other value the add date, each ascending unless descending is set. Names come
 * from getDisplayNameOrTitle, which never returns null, so the case-insensitive compare never sees
 * null.
 */
package app.media;

import com.solvavio.bean.AudioInfoBean;
import com.solvavio.util.FileUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * @className MediaSorter
 */
public class MediaSorter {
    /**
     * Falls back from display name to title to "", so in ascending name order a null bean, or one
     * with neither name, sorts first.
     */
    private static String getDisplayNameOrTitle(AudioInfoBean bean) {
        if (bean == null) {
            return "";
        }
        String displayName = bean.getDisplayName();
        if (FileUtils.isNotEmpty(displayName)) {
            return displayName;
        }
        String title = bean.getTitle();
        if (FileUtils.isNotEmpty(title)) {
            return title;
        }
        return "";
    }

    public static <T extends AudioInfoBean> void sort(List<T> list, final int sortType, final boolean descending) {
        if (list == null) {
            return;
        }
        // Null or one-element lists are left as they are. Collections.sort is stable, so beans
        // with equal keys keep their input order.
        if (list.size() <= 1) {
            return;
        }
        Collections.sort(list, new Comparator<AudioInfoBean>() {
            @Override
            public int compare(AudioInfoBean o1, AudioInfoBean o2) {
                if (sortType == 3) {
                    String displayName1 = MediaSorter.getDisplayNameOrTitle(o1);
                    String displayName2 = MediaSorter.getDisplayNameOrTitle(o2);
                    int result = displayName1.compareToIgnoreCase(displayName2);
                    return descending ? -result : result;
                } else {
                    // diff is o2 minus o1. For sizes 5 and 9 it is 4, so when descending is true
                    // the 9 sorts before the 5.
                    long diff = (sortType == 0) ?
                            (o2.getSize() - o1.getSize()) :
                            ((sortType == 1) ?
                                    (o2.getDuration() - o1.getDuration()) :
                                    (o2.getAddDate() - o1.getAddDate())
                            );
                    // When ascending, the sign flips: sizes 5 and 9 give -4, so the 5 stays first.
                    // Mapping to -1, 0 or 1 avoids casting the long difference to int, where a
                    // difference such as 2^32 would turn into 0.
                    diff = descending ? diff : -diff;
                    // 返回 1 交换位置，返回 -1 不交换位置，返回 0 保持原先顺序
                    return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
                }
            }
        });
    }
}
