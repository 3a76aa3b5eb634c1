package app.ui;

import java.util.ArrayList;

/**
 * Builds a one-line list such as "Lamp, Fan and Heater" that tries to fit within maxLength.
 * summarize removes and adds entries in the list it is given.
 */
class DeviceNameSummarizer {

    private int maxLength;

    public DeviceNameSummarizer(int maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * Consumes the list from the front. summarize never passes it an empty list.
     */
    private String joinNames(ArrayList<String> names) {
        switch (names.size()) {
            case 1: return names.get(0);
            case 2: return names.get(0) + " and " + names.get(1);
            default: {
                String first = names.get(0);
                names.remove(0);
                String rest = joinNames(names);
                return first + ", " + rest;
            }
        }
    }

    private int estimateLength(ArrayList<String> names) {
        int wordsLength = 0;
        for (String name : names) wordsLength += name.length();
        // For example, "Lamp", "Fan" and "Heater" give 13 + 2 + 5 = 20, the exact length of "Lamp,
        // Fan and Heater".
        if (names.size() < 2) return wordsLength;
        return wordsLength + (names.size() - 2) * 2 + 5; // ", " separators plus the final " and "
    }

    public String summarize(ArrayList<String> deviceNames) {
        int originalSize = deviceNames.size();
        if (originalSize == 0) {
            return "No devices in this group";
        }

        // If the first name alone exceeds maxLength, we can't show multiple names. We show the
        // device count, or for a single device maxLength - 3 characters of its name. The 3 accounts
        // for the space needed for the three-dot ellipsis.
        if (deviceNames.get(0).length() > maxLength) {
            // The substring needs maxLength to be at least 3.
            return originalSize > 1 ? originalSize + " devices in group" : deviceNames.get(0).substring(0, maxLength - 3) + "...";
        }

        // Let's remove the devices from the end until the estimated length fits the space given
        int totalRemoved = 0;
        while (estimateLength(deviceNames) > maxLength) {
            totalRemoved++;
            deviceNames.remove(deviceNames.size() - 1);
        }

        if (totalRemoved > 0) deviceNames.add(totalRemoved + " more");

        return joinNames(deviceNames);
    }
}
