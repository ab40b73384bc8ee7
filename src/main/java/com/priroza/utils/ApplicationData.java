package com.priroza.utils;

import android.support.multidex.MultiDexApplication;

import com.priroza.data.JourneyData;
import com.priroza.data.OperatorSelectionData;

/* ApplicationData class used to store and access the data throughout the application */
public class ApplicationData extends MultiDexApplication {
    public OperatorSelectionData operatorSelectionData; //It contains the some information regarding driver
    public boolean isReceiverRegistered;  // to check the gcm register user for receiving pushBroadCast
    public ChatTracker chatTracker;     // to poll the server for sending or receiving message
    public JourneyData journeyData;     // temporary journey information
}
