package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;

public final class ToneAlert {
    private byte startVolume = 8;
    private byte baseVolume = 60;

    private byte silence = ToneControl.SILENCE;

    // ToneControl sequences: version, tempo, block start, notes, block end, volume, play block
    private byte[] sequenceHigh;
    private byte[] sequenceMedium;
    private byte[] sequenceLow;
    private byte[] sequenceAlert;
    private int toneMode;
    private Player player;

    public ToneAlert() {
        byte alertLevel = (byte) (baseVolume + 30);
        byte midLevel = (byte) (baseVolume + 15);
        byte lowLevel = baseVolume;

        sequenceHigh = new byte[]{
                ToneControl.VERSION, 1, ToneControl.TEMPO, 60, ToneControl.BLOCK_START, 0,
                (byte) (baseVolume + 20), startVolume, (byte) (baseVolume + 25), startVolume, (byte) (baseVolume + 30), startVolume,
                silence, startVolume,
                ToneControl.BLOCK_END, 0, ToneControl.SET_VOLUME, Config.volumeLevel, ToneControl.PLAY_BLOCK, 0
        };
        sequenceMedium = new byte[]{
                ToneControl.VERSION, 1, ToneControl.TEMPO, 40, ToneControl.BLOCK_START, 0,
                (byte) (baseVolume + 10), startVolume, (byte) (baseVolume + 15), startVolume, (byte) (baseVolume + 20), startVolume, (byte) (baseVolume + 25), startVolume,
                silence, startVolume,
                ToneControl.BLOCK_END, 0, ToneControl.SET_VOLUME, Config.volumeLevel, ToneControl.PLAY_BLOCK, 0
        };
        sequenceLow = new byte[]{
                ToneControl.VERSION, 1, ToneControl.TEMPO, 30, ToneControl.BLOCK_START, 0,
                (byte) (baseVolume + 10), startVolume, (byte) (baseVolume + 22), startVolume, lowLevel, startVolume, (byte) (baseVolume + 10), startVolume,
                silence, startVolume,
                ToneControl.BLOCK_END, 0, ToneControl.SET_VOLUME, Config.volumeLevel, ToneControl.PLAY_BLOCK, 0
        };
        sequenceAlert = new byte[]{
                ToneControl.VERSION, 1, ToneControl.TEMPO, 30, ToneControl.BLOCK_START, 0,
                alertLevel, startVolume, midLevel, startVolume, alertLevel, startVolume, alertLevel, startVolume,
                alertLevel, startVolume,
                silence, startVolume,
                ToneControl.BLOCK_END, 0, ToneControl.SET_VOLUME, Config.volumeLevel, ToneControl.PLAY_BLOCK, 0
        };
        toneMode = 1;
        applySequence();
    }

    private void applySequence() {
        try {
            if (player != null) {
                player.close();
            }

            player = Manager.createPlayer("device://tone");
            player.realize();

            ToneControl control = (ToneControl) player.getControl("ToneControl");

            switch (toneMode) {
                case 0:
                    control.setSequence(new byte[]{-1});
                    break;
                case 1:
                    control.setSequence(sequenceHigh);
                    break;
                case 2:
                    control.setSequence(sequenceMedium);
                    break;
                case 3:
                    control.setSequence(sequenceLow);
                    break;
                case 4:
                    control.setSequence(sequenceAlert);
                    break;
                default:
                    control.setSequence(sequenceHigh);
                    break;
            }
        } catch (Exception e) {
        }
    }

    public final synchronized void playSignal(int id) {
        if (Config.soundLevel == 0) {
            return;
        }
        try {
            if (id == 2 && toneMode != 4) {
                toneMode = 4;
                applySequence();
            }
            if ((toneMode != Config.soundLevel || sequenceAlert[sequenceAlert.length - 3] != Config.volumeLevel) && id == 1) {
                sequenceAlert[sequenceAlert.length - 3] = Config.volumeLevel;
                sequenceLow[sequenceLow.length - 3] = Config.volumeLevel;
                sequenceMedium[sequenceMedium.length - 3] = Config.volumeLevel;
                sequenceHigh[sequenceHigh.length - 3] = Config.volumeLevel;
                toneMode = Config.soundLevel;
                applySequence();
            }

            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
        }
    }
}
