package com.obnotra.karmadbi.format;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class IndexedPrintWriterTest {

	/** Paged records read back; rows asked for past the last record are empty, not a piece of it. */
	@Test
	void rowsAtTheEndOfTheData() throws Exception {
		Path dir = Files.createTempDirectory( "ipw" );
		IndexedPrintWriter w = new IndexedPrintWriter( dir.toString(), "p", "rw" );
		w.open();
		w.print( "head" );
		w.markNewLine();
		w.print( "row" );
		w.markNewLine();
		w.print( "tail" );
		w.close();
		IndexedPrintWriter r = new IndexedPrintWriter( dir.toString(), "p", "r" );
		r.open();
		assertArrayEquals( new String[] { "row", "tail", null }, r.getRows( 2, 3 ) );
		assertArrayEquals( new String[] { "", null }, r.getRows( 4, 2 ) );
		r.close();
	}

	/** A second, shorter run into the same files; row 3 is found from the index entry of the empty row 2. */
	@Test
	void rewriteWithAnEmptyIndexedRow() throws Exception {
		Path dir = Files.createTempDirectory( "ipw" );
		for ( String[] rows : new String[][] { { "one", "two", "three", "four" }, { "a", "", "c" } } ) {
			IndexedPrintWriter w = new IndexedPrintWriter( dir.toString(), "p", "rw" );
			w.setIndexAtLine( 2 );
			w.open();
			for ( int i = 0; i < rows.length; i++ ) {
				if ( i > 0 ) w.markNewLine();
				w.print( rows[i] );
			}
			w.close();
		}
		IndexedPrintWriter r = new IndexedPrintWriter( dir.toString(), "p", "r" );
		r.open();
		assertArrayEquals( new String[] { "c", null }, r.getRows( 3, 2 ) );
		assertArrayEquals( new String[] { "a", "", "c" }, r.getRows( 1, 3 ) );
		r.close();
	}
}
