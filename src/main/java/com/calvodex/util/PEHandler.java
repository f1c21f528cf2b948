/*
 * Parses a PE executable, pads the argument string with leading spaces into an 8192-byte block,
 * and grows the certificate table entry's size by that block. It then returns the reassembled
 * image with the block appended at the end. The file on disk is not changed; the caller receives
 * the new bytes. getInstance lazily creates one shared instance.
 */
package com.calvodex.util;

import com.kichik.pecoff4j.ImageDataDirectory;
import com.kichik.pecoff4j.OptionalHeader;
import com.kichik.pecoff4j.PE;
import com.kichik.pecoff4j.io.PEAssembler;
import com.kichik.pecoff4j.io.PEParser;

import java.io.IOException;

public class PEHandler
{
	private static PEHandler peHandler = null;

	public static PEHandler getInstance()
	{
		if ( peHandler == null )
		{
			peHandler = new PEHandler();
		}
		return peHandler;
	}

	public byte[] writeCustomDataToExe( String arguments, String filePath )
			throws Exception
	{
		PE pe;
		try
		{
			pe = PEParser.parse( filePath );
		}
		catch ( IOException ioe )
		{
			throw new Exception( ioe );
		}

		OptionalHeader optionalHeader = pe.getOptionalHeader();
		ImageDataDirectory[] dataDirectories = optionalHeader
				.getDataDirectories();
		// Index 4 of the PE optional header's data directories is the certificate table.
		int originalSignatureSize = dataDirectories[4].getSize(); 
		byte[] argBytes = arguments.getBytes();
		// Spaces go in front of the arguments: 100 argument bytes get 8092 spaces, making an
		// 8192-byte block, while argument text of 8192 bytes or more gets no padding; both are
		// encoded with the platform default charset.
		int offsetSpaceCount = 8192 - argBytes.length; 
		StringBuffer dummySpace = new StringBuffer();
		for ( int i = 0; i < offsetSpaceCount; i++ )
		{
			dummySpace.append( " " );
		}
		argBytes = combineByteArray( dummySpace.toString().getBytes(), argBytes );

		// The size is raised before reassembly so the rebuilt header carries it, by the full
		// appended length, 8192 in the example above.
		dataDirectories[4].setSize( originalSignatureSize + argBytes.length );
		byte[] exeBytes;
		try
		{
			exeBytes = PEAssembler.toBytes( pe ); 
		}
		catch ( IOException e )
		{
			throw new Exception( e );
		}
		exeBytes = combineByteArray( exeBytes, argBytes );
		return exeBytes;
	}

	/**
	 * Returns a new array holding the first array's bytes followed by the second's; neither input
	 * is modified.
	 */
	private static byte[] combineByteArray( byte[] bArray1, byte[] bArray2 )
	{
		byte[] combined = new byte[bArray1.length + bArray2.length];
		System.arraycopy( bArray1, 0, combined, 0, bArray1.length );
		System.arraycopy( bArray2, 0, combined, bArray1.length, bArray2.length );
		return combined;
	}

}
