package es.ixveza;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Supplies the data of the algorithm selection list: group titles mapped to the string resource
 * ids of the functions in each group. The ids are the same keys MainActivity and ImageActivity
 * switch on.
 */
public class ExpandableListDataPump {

    /**
     * Every function appears in exactly one group. A LinkedHashMap is used so the groups keep the
     * order they are put in when the caller copies the key set into a list.
     */
    public static HashMap<String, List<Integer>> getData(Context context) {
        HashMap<String, List<Integer>> expandableListDetail = new LinkedHashMap<String, List<Integer>>();

        List<Integer> smoothing = new ArrayList<Integer>();
        smoothing.add(R.string.blur);
        smoothing.add(R.string.gaussianblur);
        smoothing.add(R.string.medianblur);
        smoothing.add(R.string.bilateralfilter);

        List<Integer> morphology = new ArrayList<Integer>();
        morphology.add(R.string.eroding);
        morphology.add(R.string.dilating);
        morphology.add(R.string.morphex);
        morphology.add(R.string.hitormiss);

        // Thresholds and edges
        List<Integer> edges = new ArrayList<Integer>();
        edges.add(R.string.threshold);
        edges.add(R.string.canny);
        edges.add(R.string.sobel);
        edges.add(R.string.laplacian);

        List<Integer> transforms = new ArrayList<Integer>();
        transforms.add(R.string.houghlines);
        transforms.add(R.string.houghcircle);
        transforms.add(R.string.remapping);

        List<Integer> histograms = new ArrayList<Integer>();
        histograms.add(R.string.histogramcalculation);
        histograms.add(R.string.histogramequalization);

        // Contours and segmentation
        List<Integer> contours = new ArrayList<Integer>();
        contours.add(R.string.findcontours);
        contours.add(R.string.convexhull);
        contours.add(R.string.boundingrectscircles);
        contours.add(R.string.watershed);

        expandableListDetail.put(context.getString(R.string.group_smoothing), smoothing);
        expandableListDetail.put(context.getString(R.string.group_morphology), morphology);
        expandableListDetail.put(context.getString(R.string.group_edges), edges);
        expandableListDetail.put(context.getString(R.string.group_transforms), transforms);
        expandableListDetail.put(context.getString(R.string.group_histograms), histograms);
        expandableListDetail.put(context.getString(R.string.group_contours), contours);

        return expandableListDetail;
    }
}
