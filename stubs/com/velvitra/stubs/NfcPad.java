package com.velvitra.stubs;

import android.content.Intent;
import android.nfc.ErrorCodes;
import android.nfc.FormatException;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.IBinder;
import java.util.Arrays;
import java.util.Random;

/**
 * STAND-IN for a device: an NFC pad, an NXP NTAG213/215/216 EV1 tag, which no machine here has.
 * It simulates the tag's memory behind the framework's real Tag, MifareUltralight and Ndef by
 * answering the calls a Tag makes to the phone's NFC service (android.nfc.INfcTag):
 * GET_VERSION (0x60), READ (0x30, 16 bytes), WRITE (0xA2), PWD_AUTH (0x1B, answers PACK),
 * password protection from page AUTH0 on (writes need PWD_AUTH, reads too when ACCESS.PROT is
 * set), and NDEF read and write of the message in a TLV from page 4 on. An empty, unknown or
 * refused frame fails as on a real tag. A touch() is one discovery: a new Tag, not authenticated.
 */
public class NfcPad implements INfcTag {
    private static final int HANDLE = 1;
    private static final byte[] ACK = {0x0A};

    private final int size;
    private final int pages;
    private final int cfg; // page CFG0 (MIRROR, RFUI, MIRROR_PAGE, AUTH0); then CFG1 (ACCESS), PWD, PACK
    private final byte[] memory;
    private final byte[] id = new byte[7];
    private boolean authenticated;
    private long cookie;

    /** A genuine blank pad: holds text (its type name), password "9876", PACK "33", AUTH0 0. */
    public NfcPad(int size, String text) {
        this(size, text, true);
    }

    /** A pad of size 213, 215 or 216 holding text; not genuine: no password set, no protection. */
    public NfcPad(int size, String text, boolean genuine) {
        this.size = size;
        pages = size == 213 ? 0x2D : size == 215 ? 0x87 : 0xE7;
        cfg = pages - 4;
        memory = new byte[pages * 4];
        new Random().nextBytes(id);
        id[0] = 0x04; // NXP
        System.arraycopy(new byte[]{id[0], id[1], id[2], (byte) (0x88 ^ id[0] ^ id[1] ^ id[2])}, 0, memory, 0, 4);
        System.arraycopy(id, 3, memory, 4, 4);
        memory[8] = (byte) (id[3] ^ id[4] ^ id[5] ^ id[6]);
        memory[9] = 0x48;
        System.arraycopy(new byte[]{(byte) 0xE1, 0x10, (byte) (dataArea() / 8), 0x00}, 0, memory, 12, 4);
        page(cfg - 1, 0x00, 0x00, 0x00, 0xBD);
        page(cfg, 0x04, 0x00, 0x00, 0xFF);
        page(cfg + 1, 0x00, 0x05, 0x00, 0x00);
        page(cfg + 2, 0xFF, 0xFF, 0xFF, 0xFF);
        ndefWrite(HANDLE, new NdefMessage(NdefRecord.createTextRecord("en", text)));
        if (genuine) {
            page(cfg, 0x04, 0x00, 0x00, 0x00);
            page(cfg + 2, '9', '8', '7', '6');
            page(cfg + 3, '3', '3', 0x00, 0x00);
        }
    }

    /** The pad is held to the phone: the intent Android hands to the activity in front. */
    public Intent touch() {
        authenticated = false;
        cookie++;
        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, (short) 0x00);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[]{0x44, 0x00});
        Bundle ultralight = new Bundle();
        ultralight.putBoolean(MifareUltralight.EXTRA_IS_UL_C, false);
        NdefMessage message = ndefRead(HANDLE);
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, dataArea() - 4);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        Tag tag = new Tag(id.clone(), new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT, TagTechnology.NDEF},
                new Bundle[]{nfcA, ultralight, ndef}, HANDLE, cookie, this);

        Intent intent = new Intent(message != null ? NfcAdapter.ACTION_NDEF_DISCOVERED : NfcAdapter.ACTION_TECH_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        intent.putExtra(NfcAdapter.EXTRA_ID, id.clone());
        if (message != null) {
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
        }
        return intent;
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] frame, boolean raw) {
        byte[] answer = answer(frame);
        return new TransceiveResult(answer != null ? TransceiveResult.RESULT_SUCCESS : TransceiveResult.RESULT_FAILURE, answer);
    }

    private byte[] answer(byte[] frame) {
        if (frame == null || frame.length == 0) {
            return null;
        }
        int page = frame.length > 1 ? frame[1] & 0xFF : -1;
        switch (frame[0]) {
            case 0x60: // GET_VERSION: NXP, NTAG, 50 pF, EV1 V0, storage size, ISO 14443-3
                return frame.length != 1 ? null
                        : new byte[]{0x00, 0x04, 0x04, 0x02, 0x01, 0x00, (byte) (size == 213 ? 0x0F : size == 215 ? 0x11 : 0x13), 0x03};
            case 0x30: // READ: four pages from page on, rolling over; PWD and PACK read as zeros
                if (frame.length != 2 || page >= pages || !readable(page)) {
                    return null;
                }
                byte[] data = new byte[16];
                for (int i = 0; i < 4; i++) {
                    int p = (page + i) % pages;
                    if (p < cfg + 2) {
                        System.arraycopy(memory, p * 4, data, i * 4, 4);
                    }
                }
                return data;
            case (byte) 0xA2: // WRITE one page
                if (frame.length != 6 || page < 2 || page >= pages || !writable(page)) {
                    return null;
                }
                System.arraycopy(frame, 2, memory, page * 4, 4);
                return ACK;
            case 0x1B: // PWD_AUTH: answers PACK
                if (frame.length != 5 || !Arrays.equals(Arrays.copyOfRange(frame, 1, 5), Arrays.copyOfRange(memory, (cfg + 2) * 4, (cfg + 3) * 4))) {
                    return null;
                }
                authenticated = true;
                return Arrays.copyOfRange(memory, (cfg + 3) * 4, (cfg + 3) * 4 + 2);
            default:
                return null;
        }
    }

    private boolean writable(int page) {
        return authenticated || page < (memory[cfg * 4 + 3] & 0xFF);
    }

    private boolean readable(int page) {
        return writable(page) || (memory[(cfg + 1) * 4] & 0x80) == 0;
    }

    private int dataArea() {
        return size == 213 ? 144 : size == 215 ? 496 : 872;
    }

    private void page(int page, int b0, int b1, int b2, int b3) {
        System.arraycopy(new byte[]{(byte) b0, (byte) b1, (byte) b2, (byte) b3}, 0, memory, page * 4, 4);
    }

    @Override
    public NdefMessage ndefRead(int handle) {
        if (!readable(4) || memory[16] != 0x03) {
            return null;
        }
        int length = memory[17] & 0xFF;
        int start = 18;
        if (length == 0xFF) {
            length = ((memory[18] & 0xFF) << 8) | (memory[19] & 0xFF);
            start = 20;
        }
        try {
            return new NdefMessage(Arrays.copyOfRange(memory, start, start + length));
        } catch (FormatException e) {
            return null;
        }
    }

    @Override
    public int ndefWrite(int handle, NdefMessage message) {
        byte[] bytes = message.toByteArray();
        if (bytes.length > dataArea() - 4) {
            return ErrorCodes.ERROR_IO;
        }
        byte[] tlv = bytes.length < 0xFF
                ? new byte[]{0x03, (byte) bytes.length}
                : new byte[]{0x03, (byte) 0xFF, (byte) (bytes.length >> 8), (byte) bytes.length};
        byte[] area = new byte[Math.min(dataArea(), tlv.length + bytes.length + 1 + 3) / 4 * 4];
        System.arraycopy(tlv, 0, area, 0, tlv.length);
        System.arraycopy(bytes, 0, area, tlv.length, bytes.length);
        if (tlv.length + bytes.length < area.length) {
            area[tlv.length + bytes.length] = (byte) 0xFE;
        }
        for (int page = 4; page < 4 + area.length / 4; page++) {
            if (!writable(page)) {
                return ErrorCodes.ERROR_IO;
            }
        }
        System.arraycopy(area, 0, memory, 16, area.length);
        return ErrorCodes.SUCCESS;
    }

    @Override
    public int connect(int handle, int technology) {
        authenticated = false; // a new activation of the tag
        return ErrorCodes.SUCCESS;
    }

    @Override
    public int reconnect(int handle) {
        authenticated = false;
        return ErrorCodes.SUCCESS;
    }

    @Override
    public boolean isTagUpToDate(long tagCookie) {
        return tagCookie == cookie;
    }

    @Override
    public int[] getTechList(int handle) {
        return new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT, TagTechnology.NDEF};
    }

    @Override
    public boolean isNdef(int handle) {
        return true;
    }

    @Override
    public boolean isPresent(int handle) {
        return true;
    }

    @Override
    public boolean ndefIsWritable(int handle) {
        return true;
    }

    @Override
    public int ndefMakeReadOnly(int handle) {
        return ErrorCodes.ERROR_NOT_SUPPORTED;
    }

    @Override
    public boolean canMakeReadOnly(int ndefType) {
        return false;
    }

    @Override
    public int formatNdef(int handle, byte[] key) {
        return ErrorCodes.ERROR_NOT_SUPPORTED;
    }

    @Override
    public Tag rediscover(int handle) {
        return null;
    }

    @Override
    public int setTimeout(int technology, int timeout) {
        return ErrorCodes.SUCCESS;
    }

    @Override
    public int getTimeout(int technology) {
        return 0;
    }

    @Override
    public void resetTimeouts() {
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        return 253;
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        return false;
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
