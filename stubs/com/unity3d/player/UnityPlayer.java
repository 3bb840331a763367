package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Unity's player class, which the Unity engine supplies when it loads the SDK; the
 * engine is not rebuilt here. UnityInvoker finds this class by reflection, as it finds the real
 * one. Each message sent to Unity is kept, so a test or the example can read what Unity was sent,
 * and printed as one line.
 */
public class UnityPlayer {

    /**
     * One message: the game object, the method and the JSON data, in the order they were sent.
     */
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    /**
     * Unity's own method hands the message to the game object's method, while this one only
     * records and prints it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[]{gameObject, method, message});
        System.out.println("Unity <- " + gameObject + "." + method + " " + message);
    }
}
