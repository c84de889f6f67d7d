// Stand-in for the Cauly ad SDK's banner settings; the game ships the real SDK.
package com.fsn.cauly;

public class CaulyAdInfo {
}
