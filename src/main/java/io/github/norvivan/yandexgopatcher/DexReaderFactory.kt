/*
 * Builds a DexFinder.DexReader from raw dex bytes, usable as a plain function.
 */
package io.github.norvivan.yandexgopatcher

internal object DexReaderFactory : (ByteArray) -> DexFinder.DexReader {

    override fun invoke(bytes: ByteArray): DexFinder.DexReader = DexFinder.DexReader(bytes)
}
