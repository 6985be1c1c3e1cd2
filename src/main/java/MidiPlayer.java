/*
 * Plays looping background MIDI music and one-shot WAV clips for a game canvas through the MIDP
 * media API. loadTracks reads up to eight MIDI resources into memory. cueTrack stops the music and
 * queues currentTrack, and playQueued later builds a looping player from the stored bytes, unless
 * the canvas has sound off. Only one music player and one clip player exist at a time, and each
 * new one closes the previous one.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
	
	private Player player = null;	//: media Player Object;
	private Player clip = null;	//: one-shot clip Player Object;
	/**
	 * Indexed by track number 0 to 7; a slot stays null when its resource could not be read.
	 */
	private byte[][] midiData;
	public int currentTrack = 0;
	private GameCanvas canvas = null;
	/**
	 * -1 means nothing is queued; any other value is the midiData index that playQueued starts
	 * next.
	 */
	private int queuedTrack =-1;
	
	public MidiPlayer(GameCanvas canvas){
		this.canvas = canvas;	
	}
	
	/**
	 * Stops playback and queues the current track to be played again.
	 */
	public final void cueTrack(){
		stopPlayback();
		queuedTrack = currentTrack;
	}
	
	
	public final void setVolume(int level){
		// Needs a live player, so call it only after playQueued has created one and before
		// stopPlayback clears it.
		VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        vc.setLevel(level);
	}
	
	
	/**
	 * Plays queued MIDI track.
	 */
	public final void playQueued(){
		// While sound is off, any queued track is dropped instead of started.
		if(canvas.soundOff)
			queuedTrack =-1;
		
		if(queuedTrack !=-1){
			try {
				stopPlayback();
				player = Manager.createPlayer(new ByteArrayInputStream(midiData[queuedTrack]), "audio/midi");

				// Montar reprodutor.
				if (player.getState() != Player.REALIZED) {
					player.realize();
				}

				// Configurar volume.
				VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
				vc.setLevel(75);

				if (player.getState() != Player.STARTED) {
					// A loop count of -1 repeats the track until stopPlayback.
					player.setLoopCount(-1);
					player.start();
				}
				// Cleared only after a successful start, so a failed create leaves the track
				// queued and the next playQueued call retries it.
				queuedTrack =-1;
				
			} catch (MediaException me) {
				me.printStackTrace();
		     }
			catch (IOException ie) {
				ie.printStackTrace();
		    }
		}
	}
	
	
	/**
	 * Plays the one-shot clip /snd/<name>.wav once, beside the looping track.
	 */
	public final void playNamed(String name){
		try {
			if (clip != null) {
				clip.close();
			}
			// Each call replaces the clip, so a new sound cuts off one still playing.
			clip = Manager.createPlayer(getClass().getResourceAsStream("/snd/"+ name + ".wav"), "audio/x-wav");
			clip.start();

		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}
	
	
	/**
	 * Stops and releases the current player.
	 */
	public final void stopPlayback() {
		try {
			if (player != null) {
				player.stop();
				player.close();
				// Nulling the field makes repeated calls do nothing.
				player = null;
			}

		} catch (MediaException me) {
			me.printStackTrace();
	    }
	}
	
	
	/**
	 * Load MIDI tracks
	 */
	public final void loadTracks() {
		try {	

			// Fixed at eight tracks, read from /snd/0.mid through /snd/7.mid.
			midiData = new byte[8][];

			for (int track = 0; track < 8; track++) {

				byte[] buffer;
				
				if ((buffer = readResource("/snd/"+ (track)+ ".mid")) != null) {
					midiData[track] = buffer;
				}
			}
			

		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}
	
	
	private byte[] readResource(String file) {

		byte[] buffer = null;

        try {
            InputStream is = getClass().getResourceAsStream(file);		
			ByteArrayOutputStream baos = new ByteArrayOutputStream ();	

			int ch;
			// Copies one byte at a time until read returns -1; any exception, including a missing
			// resource, leaves buffer null.
			while ( ( ch = is.read() ) >= 0 ) {
				baos.write( ch );
			}
			is.close();
			buffer = baos.toByteArray();

        } catch (Exception ex) { }
        
		return buffer;
	}
}
