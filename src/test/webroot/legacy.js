// Read from the web root.
var legacy = true;
