package edu.cmu.ml.rtw.util;

/**
 * Heap sort of a double array, carrying a parallel int array along (e.g. feature ids with their
 * weights).
 */
public class Sort {
    /** Arranges keys (and values with them) into a max-heap. */
    public static void heapify(double[] keys, int[] values) {
        for (int i = keys.length / 2 - 1; i >= 0; i--) siftDown(keys, values, i, keys.length);
    }

    /** Sorts a heapified keys ascending, moving values with them. */
    public static void heapsort(double[] keys, int[] values) {
        for (int end = keys.length - 1; end > 0; end--) {
            swap(keys, values, 0, end);
            siftDown(keys, values, 0, end);
        }
    }

    protected static void siftDown(double[] keys, int[] values, int i, int n) {
        while (true) {
            int largest = i, l = 2 * i + 1, r = l + 1;
            if (l < n && keys[l] > keys[largest]) largest = l;
            if (r < n && keys[r] > keys[largest]) largest = r;
            if (largest == i) return;
            swap(keys, values, i, largest);
            i = largest;
        }
    }

    protected static void swap(double[] keys, int[] values, int i, int j) {
        double k = keys[i]; keys[i] = keys[j]; keys[j] = k;
        int v = values[i]; values[i] = values[j]; values[j] = v;
    }
}
