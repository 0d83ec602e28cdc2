package com.solvavio.bean;

/**
 * An audio file of the saved list. Adds the check state of the batch-manage screen and whether the
 * row shows its bottom tool bar. It inherits Serializable from AudioInfoBean and is passed in
 * Intents under "savedInfoBeanList" and "AudioInfoBean".
 */
public class SavedAudioInfoBean extends AudioInfoBean {
    /** 是否选中 */
    public boolean isChecked;
    /** 是否显示底部工具栏 */
    public boolean showLayoutBottom;

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public boolean isShowLayoutBottom() {
        return showLayoutBottom;
    }

    public void setShowLayoutBottom(boolean showLayoutBottom) {
        this.showLayoutBottom = showLayoutBottom;
    }
}
