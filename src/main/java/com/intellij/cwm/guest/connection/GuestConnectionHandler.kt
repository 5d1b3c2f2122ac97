/*
 * Turns connection state changes for a guest client into user-facing dialogs: declined connections
 * are first rewritten as terminated states, and terminated states are shown on the event dispatch
 * thread before finishTermination runs. The dialog choice is a single dispatch on the connection
 * code. Some codes close without a dialog, and some show a dialog without calling the close
 * callback. All literal text, including bundle keys and error prefixes, comes from the companion's
 * decrypt, which decodes a packed table into nine cached slots on first use.
 */
package com.intellij.cwm.guest.connection

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.ui.Messages
import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.getApplication
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.decline.DeclineReasonMessage
import com.jetbrains.thinclient.connection.state.ConnectionStateHandlerBase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GuestConnectionHandler(scope: CoroutineScope): ConnectionStateHandlerBase(scope) {
  /**
   * Built once at construction by joining a decoded prefix with the current application session's
   * client id value, so the current session must exist when the handler is created.
   */
  override val clientLabel: String =
    "${decrypt(-659361353, 659365709, 129466834782469L.toInt())}${ClientSessionsUtil.getCurrentSession(getApplication()).clientId.value}"

  /**
   * Declined states are converted and handed back to processConnectionState rather than shown
   * directly, so both paths end in the Terminated branch. Every other state kind is dropped.
   */
  override suspend fun handleConnectionState(state: ConnectionStateKind) {
    when (state) {
      is ConnectionStateKind.Declined -> processConnectionState(state.toTerminated())
      is ConnectionStateKind.Terminated -> notifyTerminated(state.exitCode, state.message)
      else -> { /* ignored */ }
    }
  }

  override suspend fun notifyTerminated(exitCode: Int, message: String?) {
    // showConnectionDialog asserts it is on the EDT, so this switch must come first.
    // ModalityState.any() lets the dialog run even while a modal dialog is open.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      showConnectionDialog(toConnectionCode(exitCode), message) { finishTermination(exitCode) }
    }
  }

  /**
   * onClose is called either by the dialog or directly, depending on the code. KICKED,
   * GRACEFUL_SHUTDOWN and UNSUPPORTED_BACKEND never call it, so finishTermination does not run for
   * them.
   */
  private fun showConnectionDialog(connectionCode: ConnectionCode, message: String?, onClose: (() -> Unit)? = null) {
    ThreadingAssertions.assertEventDispatchThread()
    // Long.toInt keeps only the low 32 bits. The result is the shared seed that every decrypt call
    // in this method mixes into its slot and key.
    val seed = 42288782857342L.toInt()

    when(connectionCode) {
      ConnectionCode.KICKED, ConnectionCode.GRACEFUL_SHUTDOWN -> { }

      // These two codes close at once with no dialog.
      ConnectionCode.KICKED_BY_HOST -> onClose?.invoke()
      ConnectionCode.LOBBY_KICKED -> onClose?.invoke()
      ConnectionCode.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)

      ConnectionCode.UNSUPPORTED_BACKEND -> Messages.showErrorDialog(
        PlatformFrontendSplitBundle.message(decrypt(534850766, -534863693, seed)),
        PlatformFrontendSplitBundle.message(decrypt(534850761, -534864711, seed))
      )

      ConnectionCode.NO_RETRIES_LEFT -> GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
      // A null message here throws IllegalArgumentException before any dialog appears.
      ConnectionCode.CANT_FIND_SESSION_FOR_TOKEN -> GuestNotifications.showSessionNotFoundDialog(requireNotNull(message) { decrypt(534850760, -534849683, seed) }, onClose)
      ConnectionCode.CONNECTION_DECLINED, ConnectionCode.OTHER_CONTROLLER_LAUNCHED -> GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
      ConnectionCode.FREE_SESSION_ENDED -> GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
      ConnectionCode.KICK_BY_HOST -> GuestNotifications.showKickedByHostDialog(onClose = onClose)
      ConnectionCode.HOST_STOPPED_SESSION -> GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
      ConnectionCode.HOST_EXIT -> GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)

      // When message is null, a bundle text is used instead. Any code not listed falls through to
      // error, which throws IllegalStateException naming the client and the code.
      ConnectionCode.INTERNAL_PLUGIN_ERROR, ConnectionCode.GENERAL_ERROR -> GuestNotifications.showCwmErrorDialog(message ?: CodeWithMeCommonBundle.message(decrypt(534850763, -534854922, seed)), onClose = onClose)
      else -> error("$clientLabel${decrypt(534850762, -534862712, seed)}$connectionCode")
    }
  }

  /**
   * Only four decline reasons are mapped, each to a matching connection code and its
   * DeclineReasonMessage text. Any other reason throws.
   */
  private fun ConnectionStateKind.Declined.toTerminated(): ConnectionStateKind.Terminated {
    val (code, text) = when (reason) {
      ConnectionDeclineReason.UserDeclined -> ConnectionCode.CONNECTION_DECLINED to DeclineReasonMessage(ConnectionDeclineReason.UserDeclined).text()
      ConnectionDeclineReason.GuestLimitReached -> ConnectionCode.GUEST_LIMIT_REACHED to DeclineReasonMessage(ConnectionDeclineReason.GuestLimitReached).text()
      ConnectionDeclineReason.OtherControllerLaunched -> ConnectionCode.OTHER_CONTROLLER_LAUNCHED to DeclineReasonMessage(ConnectionDeclineReason.OtherControllerLaunched).text()
      ConnectionDeclineReason.HostExit -> ConnectionCode.HOST_EXIT to DeclineReasonMessage(ConnectionDeclineReason.HostExit).text()
      else -> error(decrypt(-1581583809, -1581581848, 116946082892420L.toInt()) + reason)
    }
    // The code is turned back into an exit code because Terminated carries an Int, which
    // notifyTerminated maps back with toConnectionCode.
    return ConnectionStateKind.Terminated(code.toExitCode(), text)
  }

  companion object {
    /**
     * Filled when the companion is initialised and declared before the cache, so it is ready
     * before any decrypt call. Both arrays hold nine slots.
     */
    private val encryptedStrings: Array<String?> = unpackStrings()
    private val decryptedStrings: Array<String?> = arrayOfNulls(9)

    // Splits the packed string table into length-prefixed segments and unmasks each segment
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(9)
      var count = 0
      // Apart from the first segment, each segment is preceded by one char that gives its length.
      var packed = "zA\u0006\u000d\u0091\u0088\u00c0\u00d0\u00f3\u0001!\u001b\u00d2\u00cc\u0011\u00153\u00df\u000ap\u00a8\u00b4\u00d1\u000dfV\u0006\u00f3IL\u00f8\u00d2\u00e7SP3,`{\u0019\u008b\u00ed:1V[\u00a6\u00e0=\u00a6cO0\u001e\u00cc\u00fa\u0010m\u00d3\u00f6\u009b\u00db\u00e2\u00b0\u0099&\u00df\u00e5R\u005cB/\u001f\u00c01\u00b0\u00ab\u00c8?/\u00bf\u0016\u00ab\u001b\u0080\u00ffD\u00fb\u0011\u00d7\u00fbi\u00e8\u00e3 \u001f\u009d\u0091dJ\u00bc3\u00a9S\u0011\u0005x\u00f8\u0006-\u00ba\u0080R\u0086\u0081\u00a8\u00cao\u00db\u00e4\u00e6\u00c2\u001d/C\u000ex\u0003\u0002\u00a4\u00d5\u0096\u00e4\u00e2~c9\u00a0Y\u001b\u00b7\u00df\u009d\u00e0\u00a1)u\u00bf\u0099J\u00a9\u0006"
      var packedLength = packed.length
      // The first segment has no length char, so its length is set here.
      var segmentLength = 2
      // Starting at -1 lets the position++ at the top of the loop land on index 0 for the first
      // segment. On later passes it skips the length char.
      var position = -1
      var mask = 94
      var lastBlock = false
      while (true) {
        position++
        val chars = packed.substring(position, position + segmentLength).toCharArray()
        var i = 0
        do {
          // The per-char key is mask xor a value cycling with period seven over the segment's
          // indices, restarting at each segment. The do-while needs every segment length to be at
          // least one.
          val shift = when (i % 7) { 0 -> 82; 1 -> 46; 2 -> 60; 3 -> 10; 4 -> 110; 5 -> 2; else -> 37 }
          chars[i] = (chars[i].code xor (mask xor shift)).toChar()
          i++
        } while (i < chars.size)
        // A tenth segment would overflow the nine-slot array.
        strings[count++] = String(chars).intern()
        position += segmentLength
        // Trace: after the first segment, substring(0, 2) and position 2, packed[2] is read as the
        // next length, and the next pass starts at 3.
        if (position < packedLength) {
          segmentLength = packed[position].code
          continue
        }
        // The loop stops only after the second block has been used up.
        if (lastBlock) break
        // The second block is one segment with a fixed length of 30 and its own mask.
        packed = "W\u00092\u0019\u00fc\u008e\u00a1@C\u0005\u0016\u00d6\u00dd\u0087\u00b2\u00c3\u00a1\u00cc\u00baZ\u00a7\u0010\u00e6\u008ad\u007f\u00d4\u00ebAN"
        packedLength = packed.length
        segmentLength = 30
        position = -1
        mask = 25
        lastBlock = true
      }
      return strings
    }

    // Decodes the string stored in the slot selected by index and seed, caching the result
    private fun decrypt(index: Int, salt: Int, seed: Int): String {
      // Only the low 16 bits are kept, and the result must fall in 0..8 or the array access
      // throws.
      val slot = (index xor seed xor 0x78b3) and 0xffff
      // Each slot is decoded once and later calls return the cached string.
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The offset is looked up from the low byte of the still-encoded first char. Byte 255
        // falls to the else branch.
        val offset = when (chars[0].code and 0xff) {
          0 -> 138; 1 -> 2; 2 -> 139; 3 -> 59; 4 -> 143; 5 -> 61; 6 -> 1; 7 -> 166; 8 -> 163; 9 -> 28
          10 -> 7; 11 -> 3; 12 -> 14; 13 -> 47; 14 -> 255; 15 -> 17; 16 -> 146; 17 -> 123; 18 -> 204; 19 -> 24
          20 -> 129; 21 -> 130; 22 -> 103; 23 -> 161; 24 -> 242; 25 -> 42; 26 -> 203; 27 -> 36; 28 -> 35; 29 -> 205
          30 -> 109; 31 -> 210; 32 -> 155; 33 -> 141; 34 -> 235; 35 -> 221; 36 -> 212; 37 -> 38; 38 -> 57; 39 -> 181
          40 -> 239; 41 -> 51; 42 -> 97; 43 -> 228; 44 -> 224; 45 -> 73; 46 -> 237; 47 -> 190; 48 -> 180; 49 -> 83
          50 -> 185; 51 -> 45; 52 -> 72; 53 -> 243; 54 -> 196; 55 -> 189; 56 -> 53; 57 -> 112; 58 -> 184; 59 -> 118
          60 -> 49; 61 -> 10; 62 -> 96; 63 -> 105; 64 -> 241; 65 -> 52; 66 -> 127; 67 -> 150; 68 -> 58; 69 -> 68
          70 -> 225; 71 -> 164; 72 -> 27; 73 -> 62; 74 -> 100; 75 -> 244; 76 -> 4; 77 -> 144; 78 -> 77; 79 -> 134
          80 -> 226; 81 -> 108; 82 -> 107; 83 -> 216; 84 -> 193; 85 -> 12; 86 -> 142; 87 -> 91; 88 -> 31; 89 -> 41
          90 -> 111; 91 -> 120; 92 -> 114; 93 -> 50; 94 -> 178; 95 -> 176; 96 -> 76; 97 -> 152; 98 -> 151; 99 -> 245
          100 -> 169; 101 -> 40; 102 -> 153; 103 -> 11; 104 -> 46; 105 -> 167; 106 -> 89; 107 -> 217; 108 -> 157; 109 -> 110
          110 -> 75; 111 -> 209; 112 -> 248; 113 -> 207; 114 -> 253; 115 -> 208; 116 -> 60; 117 -> 64; 118 -> 240; 119 -> 63
          120 -> 6; 121 -> 192; 122 -> 183; 123 -> 182; 124 -> 154; 125 -> 99; 126 -> 119; 127 -> 80; 128 -> 128; 129 -> 25
          130 -> 186; 131 -> 121; 132 -> 238; 133 -> 250; 134 -> 122; 135 -> 213; 136 -> 140; 137 -> 126; 138 -> 71; 139 -> 252
          140 -> 249; 141 -> 116; 142 -> 160; 143 -> 78; 144 -> 219; 145 -> 201; 146 -> 165; 147 -> 23; 148 -> 87; 149 -> 187
          150 -> 37; 151 -> 232; 152 -> 125; 153 -> 171; 154 -> 145; 155 -> 199; 156 -> 206; 157 -> 26; 158 -> 16; 159 -> 218
          160 -> 132; 161 -> 39; 162 -> 223; 163 -> 32; 164 -> 70; 165 -> 90; 166 -> 54; 167 -> 18; 168 -> 82; 169 -> 9
          170 -> 200; 171 -> 251; 172 -> 133; 173 -> 81; 174 -> 175; 175 -> 95; 176 -> 92; 177 -> 135; 178 -> 168; 179 -> 236
          180 -> 229; 181 -> 0; 182 -> 44; 183 -> 254; 184 -> 20; 185 -> 131; 186 -> 195; 187 -> 85; 188 -> 86; 189 -> 233
          190 -> 66; 191 -> 191; 192 -> 215; 193 -> 202; 194 -> 88; 195 -> 188; 196 -> 222; 197 -> 174; 198 -> 246; 199 -> 13
          200 -> 117; 201 -> 197; 202 -> 172; 203 -> 230; 204 -> 22; 205 -> 159; 206 -> 231; 207 -> 102; 208 -> 115; 209 -> 55
          210 -> 93; 211 -> 147; 212 -> 170; 213 -> 43; 214 -> 158; 215 -> 137; 216 -> 136; 217 -> 56; 218 -> 29; 219 -> 8
          220 -> 214; 221 -> 104; 222 -> 34; 223 -> 227; 224 -> 21; 225 -> 69; 226 -> 101; 227 -> 94; 228 -> 5; 229 -> 98
          230 -> 211; 231 -> 234; 232 -> 65; 233 -> 173; 234 -> 30; 235 -> 177; 236 -> 67; 237 -> 19; 238 -> 106; 239 -> 247
          240 -> 148; 241 -> 113; 242 -> 124; 243 -> 198; 244 -> 220; 245 -> 48; 246 -> 179; 247 -> 15; 248 -> 149; 249 -> 74
          250 -> 162; 251 -> 33; 252 -> 84; 253 -> 156; 254 -> 194
          else -> 79
        }
        val mixed = salt xor seed
        // Both keys come from salt xor seed: the low byte for even positions and the next byte for
        // odd positions, each minus offset and wrapped into 0..255. Example: a byte of 10 with
        // offset 20 gives -10, which becomes 246.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by three bits within a byte, for example 1 becomes 32, and
            // then XORed with the char just decoded. Each char's key depends on every earlier char
            // of the same parity, so decoding must run from the start.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interning lets equal decoded strings share one instance with the interned table entries.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
