package r3.pack

import r3.content.Content

/** A collection of contents that can be listed in order. */
interface Pack : Iterable<Content>
