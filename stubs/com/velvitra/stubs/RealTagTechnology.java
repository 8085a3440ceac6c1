package com.velvitra.stubs;

import org.robolectric.annotation.Implements;

/**
 * Part of the NFC pad stand-in: Robolectric's own shadow of BasicTagTechnology only pretends to
 * connect, so no frame would reach the pad. This empty shadow (robolectric.properties) takes its
 * place, and MifareUltralight and Ndef connect, talk and close through the Tag as on a phone.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class RealTagTechnology {
}
