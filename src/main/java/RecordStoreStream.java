/*
 * Serialises primitive values and strings to and from the first record of a named MIDP record
 * store. open picks a mode: reading loads the whole first record into memory and closes the store
 * at once. Writing collects output in a byte buffer and touches the store only in close, which
 * adds a record or overwrites the first one. Every read returns -1 or null and every write returns
 * false instead of throwing, so callers detect failure from return values alone.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class RecordStoreStream
{
	private String recordName;
	/**
	 * Set by open and left in place by close; close uses it to decide whether to release the
	 * reader or write the buffer to the store.
	 */
	private int mode;
	private DataInputStream input;
	private DataOutputStream output;
	private ByteArrayOutputStream buffer;
	
	public final boolean open(Text name, int mode)
	{
		RecordStore cStore = null;
		
		this.mode = mode;
		switch (this.mode)
		{
		case MODE_READING:
			ByteArrayInputStream in = null;

			try
			{
				// Passing true creates the store if it does not exist, so a missing store ends up
				// as an empty one and open returns false.
				cStore = RecordStore.openRecordStore(name.getValue(), true);
				if (cStore.getNumRecords() > 0)
				{
					RecordEnumeration re = cStore.enumerateRecords(null, null, false);
					if (re.hasNextElement())
					{
						in = new ByteArrayInputStream(cStore.getRecord(re.nextRecordId()));
						input = new DataInputStream(in);
						recordName = name.getValue();
						return true;
					}
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				// Runs even after the return above; closing a ByteArrayInputStream has no effect,
				// so input stays readable after the store itself is closed.
				try { if (in != null) in.close(); } catch (IOException ioe) {}
				try { if (cStore != null) cStore.closeRecordStore(); } catch (RecordStoreException e) {}
			}
			break;
		// No store is opened here, so writing mode never fails in open; store errors show up only
		// as false from close.
		case MODE_WRITING:
			buffer = new ByteArrayOutputStream();
			output = new DataOutputStream(buffer);
			recordName = name.getValue();
			return true;
		}
		
		// Reached for an empty store, a swallowed exception, or a mode other than the two
		// constants.
		return false;
	}

	public final boolean close()
	{
		boolean writeSuccess = false;
		
		switch (mode)
		{
		case MODE_READING:
			// Reports true only when open had succeeded in reading mode; otherwise input is null
			// and close returns false.
			if (input != null)
			{
				try
				{
					input.close();
					writeSuccess = true;
				}
				catch (Exception e)
				{
				}
				input = null;
			}
			break;
		case MODE_WRITING:
			RecordStore cStore = null;
			
			try
			{				
				if (buffer != null)
				{
					//create the array that holds the data to write
					byte[] data = buffer.toByteArray();

					//open the store
					cStore = RecordStore.openRecordStore(recordName, true);

					//if there is no record...
					if (cStore.getNumRecords() == 0)
					{
						//...add a new one with the data
						cStore.addRecord(data, 0, data.length);
						writeSuccess = true;
					}
					else
					{
						//enumerate the records
						RecordEnumeration re = cStore.enumerateRecords(null, null, false);

						//if there is at least one record...
						if (re.hasNextElement())
						{
							//...overwrite the first
							cStore.setRecord(re.nextRecordId(), data, 0, data.length);
							writeSuccess = true;
						}
						//there should never be records that cannot be enumerated...
					}
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				// The stream and buffer are released even when the write failed, so a failed close
				// discards the buffered data and a retry needs a fresh open and rewrite.
				if (cStore != null)  try { cStore.closeRecordStore(); } catch (Exception e) {}
				if (output != null) { try { output.close(); } catch (Exception e) {} output = null; }
				if (buffer != null) { try { buffer.close(); } catch (Exception e) {} buffer = null; }
			}
			break;
		}
		recordName = null;
		return writeSuccess;
	}
	
	public final byte readByte()
	{
		try
		{
			// A stored value of -1 also comes back as -1, so it reads the same as a missing reader
			// or the end of the data.
			return (input == null) ? -1 : input.readByte();
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	public final short readShort()
	{
		try
		{
			return (input == null) ? -1 : input.readShort();
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	public final int readInt()
	{
		try
		{
			return (input == null) ? -1 : input.readInt();
		}
		catch (Exception e)
		{
			return -1;
		}
	}
	
	public final Text readString()
	{
		try
		{
			return (input == null) ? null : new Text(input.readUTF());
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public final boolean writeShort(short val)
	{
		try
		{
			if (output == null) return false;
			output.writeShort(val);
			return true;
		}
		catch (Exception e)
		{
		}
		return false;
	}
	
	public final boolean writeInt(int val)
	{
		try
		{
			if (output == null) return false;
			output.writeInt(val);
			return true;
		}
		catch (Exception e)
		{
		}
		return false;
	}

	//Mode constants
	public static final int MODE_READING = 0;
	public static final int MODE_WRITING = 1;
	
	public final boolean writeString(Text val)
	{
		try
		{
			if (output == null) return false;
			output.writeUTF(val.getValue());
			return true;
		}
		catch (Exception e)
		{
		}
		return false;
	}

	public final boolean writeBytes(byte[] val)
	{
		try
		{
			if (output == null) return false;
			output.write(val);
			return true;
		}
		catch (Exception e)
		{
		}
		return false;
	}
}
