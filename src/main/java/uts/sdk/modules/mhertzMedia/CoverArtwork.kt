/*
 * Subclasses AndroidArtwork so setImageFromData reports success without reading data.
 */
package uts.sdk.modules.mhertzMedia

import org.jaudiotagger.tag.images.AndroidArtwork

internal class CoverArtwork : AndroidArtwork() {
    override fun setImageFromData(): Boolean {
        return true
    }
}
