/*
 * Stand-in for the evaluator that reveals the key KeyKeeper keeps hidden from its reader. It
 * decodes nothing: get returns an empty array, so getKey crckey answers an empty key.
 */
package net.velberio.plugins.KeyKeeper;

class CiceroEvaluator {

	static byte[] get(byte[] token, byte[] salt) {
		return new byte[0];
	}
}
