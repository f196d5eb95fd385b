/*
 * Holds a playlist's metadata and its AudioItem list, with one current index kept in step with
 * each item's current flag. PlaylistBuilder fills a new playlist from parallel arrays, and
 * PlaylistFile saves and reloads one in a versioned binary format. Both expose a volatile state
 * that another thread can set to cancel the work between items. A loaded file becomes a Playlist
 * through the PlaylistFile constructor, which copies the fields and items that were read.
 */
package clar.amharicquran.luna;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of audio tracks, with the file format that Podcast37264_PlaylistManager loads and
 * saves and the builder that expands a playlist from the app's string arrays.
 */
public class Playlist
{
   public String playlistId;
   public String folder;
   public String title;
   public String description;
   public String trackTypes;
   public String sourceFile;
   /** The episode screen that shows this playlist: package + "." + playlistId + "_Episode". */
   public String className = "";
   /** Part of the episode screen's class name; never null because the screen calls contains on it. */
   public String classNameFragment = "";
   public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
   final List<AudioItem> items = new ArrayList<>();
   private int currentIndex = -1;

   Playlist(String playlistId, String folder)
   {
      this.playlistId = playlistId;
      this.folder = folder;
      // For playlistId "Podcast37264" this gives "clar.amharicquran.luna.Podcast37264_Episode".
      className = Playlist.class.getPackage().getName() + "." + playlistId + "_Episode";
      classNameFragment = playlistId;
   }

   /** Makes the playlist that the file has read. */
   public Playlist(PlaylistFile file, Context context)
   {
      // The file must have loaded, or been made from a playlist; otherwise file.playlist is null
      // and this throws NullPointerException. Items are added by reference, so both playlists
      // share the same AudioItem objects.
      this(file.playlist.playlistId, file.playlist.folder);
      title = file.playlist.title;
      description = file.playlist.description;
      trackTypes = file.playlist.trackTypes;
      sourceFile = file.playlist.sourceFile;
      items.addAll(file.playlist.items);
   }

   public int size()
   {
      return items.size();
   }

   /** The item at index, or null when the index is out of range. */
   public AudioItem getItem(int index)
   {
      // Range-checked, so index -1 (no current track) gives null instead of throwing.
      return isValidIndex(index) ? items.get(index) : null;
   }

   public boolean isValidIndex(int index)
   {
      return index >= 0 && index < items.size();
   }

   /** The index of the player's current track, -1 for none. */
   public int getCurrentIndex()
   {
      return currentIndex;
   }

   /** Marks the item at index as the player's current track; -1 clears it. */
   public void setCurrentIndex(int index)
   {
      // The old item's flag is cleared first, so moving from one track to another never leaves
      // both flagged.
      AudioItem old = getCurrentItem();
      if (old != null)
      {
         old.current = false;
      }
      // An out-of-range index clears the current track. With 3 items, setCurrentIndex(5) leaves
      // currentIndex at -1 and no item flagged.
      currentIndex = isValidIndex(index) ? index : -1;
      if (currentIndex != -1)
      {
         items.get(currentIndex).current = true;
      }
   }

   /** The player's current track, or null for none. */
   public AudioItem getCurrentItem()
   {
      return getItem(currentIndex);
   }

   public boolean isSameAs(Playlist other)
   {
      // Compares ids only, so two playlists with the same id but different items count as the
      // same.
      return other != null && playlistId.equals(other.playlistId);
   }

   /**
    * A playlist file in the app's private files. The format is DataOutputStream fields in one
    * fixed order: the version, playlistId, folder, title, description, trackTypes, sourceFile,
    * the item count, then for each item fileUrl, title, description, date, artist, album,
    * trackType and durationSeconds. A null string is written as "".
    */
   public static class PlaylistFile
   {
      /**
       * Written first and checked first on load; a file with any other value fails the load.
       */
      private static final int VERSION = 1;

      public enum LoadState { NONE, READING, LOADED, WRITING, SAVED, FAILED, CANCELLED }

      /** Written by another thread to cancel a load. */
      public volatile LoadState state = LoadState.NONE;
      /**
       * The file's modification time, recorded when load opens it.
       */
      public long lastModified;
      /** The playlist to write, or the one read. */
      private Playlist playlist;

      public PlaylistFile() { }

      public PlaylistFile(Playlist playlist)
      {
         this.playlist = playlist;
      }

      /**
       * Reads the private file name. A missing file throws FileNotFoundException; a file that
       * cannot be read ends FAILED and throws its IOException. A cancel stops the reading between
       * items.
       */
      public void load(Context context, String name) throws IOException
      {
         state = LoadState.READING;
         DataInputStream in = null;
         try
         {
            in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)));
            lastModified = context.getFileStreamPath(name).lastModified();
            // Fields are read in exactly the order write emits them, so a change to one side must
            // be made to the other.
            if (in.readInt() != VERSION)
            {
               throw new IOException("Not a playlist file: " + name);
            }
            Playlist result = new Playlist(in.readUTF(), in.readUTF());
            result.title = in.readUTF();
            result.description = in.readUTF();
            result.trackTypes = in.readUTF();
            result.sourceFile = in.readUTF();
            int count = in.readInt();
            // Checked before each item, so a cancel keeps the items read so far and skips the
            // rest.
            for (int i = 0; i < count && !isCancelled(); i++)
            {
               // Fields that were null when saved come back as empty strings, not null.
               AudioItem item = new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), null);
               item.date = in.readUTF();
               item.artist = in.readUTF();
               item.album = in.readUTF();
               item.trackType = in.readUTF();
               item.durationSeconds = in.readInt();
               result.items.add(item);
            }
            // Assigned even after a cancel, so a cancelled load still holds its partial playlist
            // while state stays CANCELLED.
            playlist = result;
            if (!isCancelled())
            {
               state = LoadState.LOADED;
            }
         }
         catch (IOException e)
         {
            // Covers a missing file (FileNotFoundException), a wrong version and a truncated
            // stream (EOFException) alike.
            state = LoadState.FAILED;
            throw e;
         }
         finally
         {
            if (in != null)
            {
               // Runs even on failure. An IOException from close itself replaces any earlier one.
               in.close();
            }
         }
      }

      /** Writes the playlist that this file was made from. */
      public void write(DataOutputStream out) throws IOException
      {
         // Needs the playlist that was passed to the constructor. The stream is neither flushed
         // nor closed here; the caller owns it.
         out.writeInt(VERSION);
         writeStrings(out, playlist.playlistId, playlist.folder, playlist.title, playlist.description,
               playlist.trackTypes, playlist.sourceFile);
         out.writeInt(playlist.items.size());
         for (AudioItem item : playlist.items)
         {
            writeStrings(out, item.fileUrl, item.title, item.description, item.date, item.artist, item.album,
                  item.trackType);
            out.writeInt(item.durationSeconds);
         }
      }

      private static void writeStrings(DataOutputStream out, String... strings) throws IOException
      {
         for (String s : strings)
         {
            // writeUTF cannot write null and throws UTFDataFormatException past 65535 encoded
            // bytes. Null becomes "" so every field still takes its slot.
            out.writeUTF(s == null ? "" : s);
         }
      }

      public boolean isCancelled()
      {
         return state == LoadState.CANCELLED;
      }
   }

   /**
    * Builds a playlist from parallel arrays of file names, titles, descriptions and track types.
    * A file name is resolved against the folder.
    */
   public static class PlaylistBuilder
   {
      public enum ExpansionState { PENDING, RUNNING, DONE, CANCELLED }

      public String title;
      public String trackTypes;
      public String description;
      public String sourceFile;
      /** Written by another thread through cancel(). */
      public volatile ExpansionState expansionState = ExpansionState.PENDING;
      private final Playlist playlist;

      public PlaylistBuilder(String playlistId, String folder)
      {
         playlist = new Playlist(playlistId, folder);
      }

      /** Adds a track for each file name; stops adding once cancelled. */
      public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
      {
         // Tracks are only added while the builder is not cancelled. The other arrays must be at
         // least files.length long, or indexing throws.
         if (moveTo(ExpansionState.RUNNING))
         {
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
               playlist.items.add(new AudioItem(resolve(files[i]), titles[i], descriptions[i], trackTypes[i]));
            }
         }
         return this;
      }

      /** A name with a scheme or an absolute path is kept; any other is put in the folder. */
      private String resolve(String name)
      {
         if (name.contains("://") || name.startsWith("/"))
         {
            return name;
         }
         return playlist.folder.endsWith("/") ? playlist.folder + name : playlist.folder + "/" + name;
      }

      public Playlist build()
      {
         // A cancelled builder stays CANCELLED here, but the playlist is still returned with
         // whatever tracks were added.
         moveTo(ExpansionState.DONE);
         playlist.title = title;
         playlist.trackTypes = trackTypes;
         playlist.description = description;
         playlist.sourceFile = sourceFile;
         return playlist;
      }

      /** Moves to the next state unless cancelled; true when it moved. */
      private synchronized boolean moveTo(ExpansionState next)
      {
         // Synchronized with cancel, so this check and set cannot interleave with a cancel and
         // overwrite CANCELLED.
         if (expansionState == ExpansionState.CANCELLED)
         {
            return false;
         }
         expansionState = next;
         return true;
      }

      public synchronized void cancel()
      {
         expansionState = ExpansionState.CANCELLED;
      }

      public boolean isCancelled()
      {
         // Reads the volatile field without the lock, so a cancel from another thread is seen at
         // the next loop test.
         return expansionState == ExpansionState.CANCELLED;
      }
   }
}
