[playlist]
NumberOfEntries=1
File1=/stream
Title1=Hebrew Bible Radio
Length1=-1
Version=2
