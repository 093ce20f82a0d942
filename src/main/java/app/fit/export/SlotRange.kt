package app.fit.export

/** One position in a ship's slot arrangement table. */
internal class SlotRange(val start: Long, val count: Long, val item: ItemRef?)
