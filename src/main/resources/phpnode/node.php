<?php exit('DorvaVo node: this host cannot run it'); ?>
# A plain stand-in of the node program: the web host stand-in (stubs/hosts/io/dorvavo/stubs/webhost) runs what
# these lines describe. The node answers POST do=check|start|stop|state with its token, carrier and room, shows its
# panel on GET with ?token=…, keeps its key in the key file and its state in the state file beside it.
phpbox-node: 1
key: node-key.php
state: node-state.php
