/*
 * Holds a width and height in pixels and picks, from a list of candidate resolutions, the one
 * closest to itself. optimumMatch tries an exact width match, then an exact height match, then the
 * nearest diagonal length. Each step scans the list in order and returns the first hit.
 */
package com.galvavio.phone.paper.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 分辨率处理封装
 *
 */
public class DisplayResolution {
    public int width;
    public int height;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public DisplayResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public DisplayResolution() {
    }

    /**
     * 终端分辨率与请求分辨率的匹配
     *
     * @return 是否完全匹配
     */
    public boolean fullMatch(DisplayResolution dr) {
        // A null argument counts as no match rather than throwing.
        if (dr == null) {
            return false;
        }
        return this.width == dr.width && this.height == dr.height;
    }

    /**
     * 终端分辨率与请求分辨率的匹配
     *
     * @return 是否完全匹配
     */
    public boolean fullMatch(int width, int height) {
        return this.width == width && this.height == height;
    }

    /**
     * 终端分辨率的最佳选择
     *
     * @return DisplayResolution
     */
    public DisplayResolution optimumMatch(List<DisplayResolution> drs) {
        // Example: for 480x800 and candidates [720x1280, 480x854], the width step returns 480x854
        // and the later steps are skipped. A null or empty list makes all three steps return null.
        DisplayResolution dr = widthMatch(drs);
        if (null == dr) {
            dr = heightMatch(drs);
            if (null == dr) {
                dr = optimumSizeMatch(drs);
            }
        }
        return dr;
    }

    /**
     * 宽度匹配
     *
     * @return DisplayResolution
     */
    public DisplayResolution widthMatch(List<DisplayResolution> drs) {
        if (null == drs || drs.size() == 0) {
            return null;
        }
        // Only the first candidate with an equal width is returned, so list order decides between
        // several.
        for (int i = 0; i < drs.size(); i++) {
            if (drs.get(i).width == this.width) {
                return drs.get(i);
            }
        }
        return null;
    }

    /**
     * 高度匹配
     *
     * @return DisplayResolution
     */
    public DisplayResolution heightMatch(List<DisplayResolution> drs) {
        if (null == drs || drs.size() == 0) {
            return null;
        }
        for (int i = 0; i < drs.size(); i++) {
            if (drs.get(i).height == this.height) {
                return drs.get(i);
            }
        }
        return null;
    }

    /**
     * 最相近的最佳匹配分辨率（在给定的范围内根据对角线进行大小匹配）
     *
     * @return DisplayResolution
     */
    public DisplayResolution optimumSizeMatch(List<DisplayResolution> drs) {
        if (null == drs || drs.size() == 0) {
            return null;
        }
        ArrayList<Integer> array = new ArrayList<Integer>();
        DisplayResolution dr;
        for (int i = 0; i < drs.size(); i++) {
            dr = drs.get(i);
            // Diagonals are truncated to int. Example for 480x800: origin = 932. 720x1280 gives
            // 1468 (difference 536) and 320x480 gives 576 (difference 356), so 320x480 wins.
            int size = (int) Math.sqrt(dr.width * dr.width + dr.height
                    * dr.height);// 需要比较的分辨率
            int origin = (int) Math.sqrt(this.width * this.width + this.height
                    * this.height);// 原始比较分辨率
            array.add(Math.abs(size - origin));
        }
        DisplayResolution result = null;
        if (array.size() != 0) {
            // Differences line up by index with drs. indexOf returns the first position of the
            // minimum, so on equal differences the earlier candidate is chosen.
            int minLocation = array.indexOf(Collections.min(array));
            result = drs.get(minLocation);
        }
        return result;
    }

}
