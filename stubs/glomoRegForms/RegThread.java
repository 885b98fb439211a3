/*
 * Stand-in for RegThread, the publisher's registration dialog, which can't be had.
 * It shows nothing: the game goes on unregistered.
 */
package glomoRegForms;

import GlomoReg.GlomoRegistrator;

import javax.microedition.midlet.MIDlet;

public class RegThread extends Thread {
    public RegThread(MIDlet midlet, GlomoRegistrator registrator) {
    }

    public void run() {
    }
}
